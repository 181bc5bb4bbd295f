/*
 * Stand-in for the native library librcshow-jni, the show protocol stack behind
 * rc.letshow.protocol.RCNative. Each native call becomes one text line sent over TCP to the
 * stand-in server (stubs/server, stub.server.ShowServer) at the address setLbsAddress gave:
 * "host" or "host:port", the port defaulting to $RCSHOW_PORT or 7788. The loop in start() reads
 * the server's lines and turns them into LoginListener, RoomListener and ImListener callbacks, all
 * on the loop's thread. The line protocol is described at the top of ShowServer.java.
 *
 * A login (account or token) opens a fresh connection; logout closes it. A connection that ends
 * otherwise gives LoginListener.onClose(0) and RoomListener.onClose(), or onLogin(555) while a
 * login is waiting for its answer; no answer within 10 s gives onLogin(408) (a refused or
 * unreachable server 555, a connect that takes over 5 s 408). After onKickOff, a failed login or a
 * logout the connection ends quietly. $RCSHOW_TRACE=1 prints every line on standard error.
 */
#include <jni.h>

#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/types.h>
#include <time.h>
#include <unistd.h>

#define DEFAULT_PORT "7788"
#define CONNECT_TIMEOUT_MS 5000
#define LOGIN_TIMEOUT_MS 10000

/* Guards the listeners, the address and the requests below. */
static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
/* One writer at a time; also held while the loop replaces or closes g_fd. */
static pthread_mutex_t g_send_mu = PTHREAD_MUTEX_INITIALIZER;

static int g_wake[2] = {-1, -1};  /* wakes the loop */
static int g_fd = -1;             /* the connection; only the loop opens and closes it */
static volatile int g_stop;       /* set by stop(), cleared when start() returns */
static volatile int g_gen;        /* the newest start(); an older loop still running returns */
static char g_addr[256];          /* from setLbsAddress */
static char *g_login_line;        /* a login waiting for a fresh connection */
static int g_close_req;           /* logout: close the connection quietly */

/* Lines made here (e.g. a failed join) that the loop handles as if the server had sent them. */
struct local_line {
    char *text;
    struct local_line *next;
};
static struct local_line *g_local_head, *g_local_tail;

static jobject g_login_l, g_room_l, g_im_l, g_log_l;  /* global refs, or NULL */

enum { L_LOGIN, L_ROOM, L_IM };

/* ---------------------------------------------------------------- text helpers */

static int trace_on(void) {
    const char *t = getenv("RCSHOW_TRACE");
    return t != NULL && *t != '\0' && strcmp(t, "0") != 0;
}

struct buf {
    char *p;
    size_t len, cap;
};

static void buf_add(struct buf *b, const char *s, size_t n) {
    if (b->len + n + 1 > b->cap) {
        size_t cap = b->cap ? b->cap : 128;
        while (cap < b->len + n + 1) cap *= 2;
        char *p = realloc(b->p, cap);
        if (p == NULL) return;
        b->p = p;
        b->cap = cap;
    }
    memcpy(b->p + b->len, s, n);
    b->len += n;
    b->p[b->len] = '\0';
}

static void buf_str(struct buf *b, const char *s) { buf_add(b, s, strlen(s)); }

static void buf_long(struct buf *b, long long v) {
    char tmp[32];
    snprintf(tmp, sizeof tmp, " %lld", v);
    buf_str(b, tmp);
}

/* Free text on the wire: backslash, LF and CR become \\, \n and \r. */
static void buf_escaped(struct buf *b, const char *s) {
    for (; *s; s++) {
        if (*s == '\\') buf_add(b, "\\\\", 2);
        else if (*s == '\n') buf_add(b, "\\n", 2);
        else if (*s == '\r') buf_add(b, "\\r", 2);
        else buf_add(b, s, 1);
    }
}

/* In place: \\, \n and \r back to what they stand for; any other backslash is kept as typed. */
static void unescape(char *s) {
    char *w = s;
    for (; *s; s++) {
        if (*s == '\\' && (s[1] == '\\' || s[1] == 'n' || s[1] == 'r')) {
            s++;
            *w++ = *s == 'n' ? '\n' : *s == 'r' ? '\r' : '\\';
        } else {
            *w++ = *s;
        }
    }
    *w = '\0';
}

/* A Java string as standard UTF-8 (malloc'd); "" for null. */
static char *utf8_from_java(JNIEnv *env, jstring s) {
    if (s == NULL) return strdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    if (c == NULL) return strdup("");
    char *out = malloc((size_t) n * 3 + 1);
    size_t o = 0;
    for (jsize i = 0; out != NULL && i < n; i++) {
        unsigned int u = c[i];
        if (u >= 0xD800 && u <= 0xDBFF && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] <= 0xDFFF) {
            u = 0x10000 + ((u - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        } else if (u >= 0xD800 && u <= 0xDFFF) {
            u = 0xFFFD;
        }
        if (u < 0x80) {
            out[o++] = (char) u;
        } else if (u < 0x800) {
            out[o++] = (char) (0xC0 | (u >> 6));
            out[o++] = (char) (0x80 | (u & 0x3F));
        } else if (u < 0x10000) {
            out[o++] = (char) (0xE0 | (u >> 12));
            out[o++] = (char) (0x80 | ((u >> 6) & 0x3F));
            out[o++] = (char) (0x80 | (u & 0x3F));
        } else {
            out[o++] = (char) (0xF0 | (u >> 18));
            out[o++] = (char) (0x80 | ((u >> 12) & 0x3F));
            out[o++] = (char) (0x80 | ((u >> 6) & 0x3F));
            out[o++] = (char) (0x80 | (u & 0x3F));
        }
    }
    if (out != NULL) out[o] = '\0';
    (*env)->ReleaseStringChars(env, s, c);
    return out != NULL ? out : strdup("");
}

/* Standard UTF-8 to a Java string; malformed bytes become U+FFFD. */
static jstring java_from_utf8(JNIEnv *env, const char *s) {
    size_t n = strlen(s);
    jchar *u = malloc((n + 1) * sizeof(jchar) * 2);
    if (u == NULL) return NULL;
    size_t o = 0;
    const unsigned char *p = (const unsigned char *) s;
    while (*p) {
        unsigned int c = *p, cp;
        int more;
        if (c < 0x80) { cp = c; more = 0; }
        else if ((c & 0xE0) == 0xC0) { cp = c & 0x1F; more = 1; }
        else if ((c & 0xF0) == 0xE0) { cp = c & 0x0F; more = 2; }
        else if ((c & 0xF8) == 0xF0) { cp = c & 0x07; more = 3; }
        else { u[o++] = 0xFFFD; p++; continue; }
        int i;
        for (i = 1; i <= more; i++) {
            if ((p[i] & 0xC0) != 0x80) break;
            cp = (cp << 6) | (p[i] & 0x3F);
        }
        if (i <= more) { u[o++] = 0xFFFD; p++; continue; }
        p += more + 1;
        if (cp >= 0x10000 && cp <= 0x10FFFF) {
            cp -= 0x10000;
            u[o++] = (jchar) (0xD800 + (cp >> 10));
            u[o++] = (jchar) (0xDC00 + (cp & 0x3FF));
        } else {
            u[o++] = (jchar) (cp > 0x10FFFF ? 0xFFFD : cp);
        }
    }
    jstring r = (*env)->NewString(env, u, (jsize) o);
    free(u);
    return r;
}

/* Base64, standard or URL-safe alphabet, padding optional (what ImApiImpl.addFriend encodes). */
static char *base64_decode(const char *s) {
    size_t n = strlen(s);
    char *out = malloc(n + 1);
    if (out == NULL) return strdup("");
    size_t o = 0;
    unsigned int acc = 0;
    int bits = 0;
    for (; *s; s++) {
        int v;
        char c = *s;
        if (c >= 'A' && c <= 'Z') v = c - 'A';
        else if (c >= 'a' && c <= 'z') v = c - 'a' + 26;
        else if (c >= '0' && c <= '9') v = c - '0' + 52;
        else if (c == '+' || c == '-') v = 62;
        else if (c == '/' || c == '_') v = 63;
        else continue;
        acc = (acc << 6) | (unsigned int) v;
        bits += 6;
        if (bits >= 8) {
            bits -= 8;
            out[o++] = (char) ((acc >> bits) & 0xFF);
        }
    }
    out[o] = '\0';
    return out;
}

static long long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return (long long) ts.tv_sec * 1000 + ts.tv_nsec / 1000000;
}

/* ---------------------------------------------------------------- listeners */

static void set_listener(JNIEnv *env, jobject *slot, jobject l) {
    pthread_mutex_lock(&g_mu);
    if (*slot != NULL) (*env)->DeleteGlobalRef(env, *slot);
    *slot = l != NULL ? (*env)->NewGlobalRef(env, l) : NULL;
    pthread_mutex_unlock(&g_mu);
}

static jobject listener_ref(JNIEnv *env, jobject *slot) {
    pthread_mutex_lock(&g_mu);
    jobject r = *slot != NULL ? (*env)->NewLocalRef(env, *slot) : NULL;
    pthread_mutex_unlock(&g_mu);
    return r;
}

static void clear_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

static void proto_log(JNIEnv *env, const char *dir, const char *line) {
    if (trace_on()) fprintf(stderr, "[rcshow-jni] %s %s\n", dir, line);
    jobject l = listener_ref(env, &g_log_l);
    if (l == NULL) return;
    struct buf b = {0};
    buf_str(&b, dir);
    buf_str(&b, " ");
    buf_str(&b, line);
    jstring s = java_from_utf8(env, b.p != NULL ? b.p : "");
    free(b.p);
    jclass cls = (*env)->GetObjectClass(env, l);
    jmethodID m = (*env)->GetMethodID(env, cls, "onLog", "(Ljava/lang/String;)V");
    if (m != NULL && s != NULL) (*env)->CallVoidMethod(env, l, m, s);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, cls);
    if (s != NULL) (*env)->DeleteLocalRef(env, s);
    (*env)->DeleteLocalRef(env, l);
}

/* ---------------------------------------------------------------- sending */

static void wake_loop(void) {
    if (g_wake[1] >= 0) {
        ssize_t r = write(g_wake[1], "x", 1);
        (void) r;
    }
}

/* Sends one line (without its newline). 0 when sent, -1 when there is no connection. */
static int send_line(JNIEnv *env, const char *line) {
    int ok = -1;
    pthread_mutex_lock(&g_send_mu);
    if (g_fd >= 0) {
        size_t n = strlen(line);
        char *msg = malloc(n + 2);
        if (msg != NULL) {
            memcpy(msg, line, n);
            msg[n] = '\n';
            size_t off = 0;
            ok = 0;
            while (off < n + 1) {
                ssize_t w = send(g_fd, msg + off, n + 1 - off, MSG_NOSIGNAL);
                if (w < 0 && errno == EINTR) continue;
                if (w <= 0) {
                    ok = -1;
                    break;
                }
                off += (size_t) w;
            }
            free(msg);
        }
    }
    pthread_mutex_unlock(&g_send_mu);
    if (env != NULL) proto_log(env, ok == 0 ? ">" : "> (not connected)", line);
    return ok;
}

static int send_buf(JNIEnv *env, struct buf *b) {
    int r = send_line(env, b->p != NULL ? b->p : "");
    free(b->p);
    return r;
}

/* Queues a line for the loop to handle as a server line. */
static void push_local(const char *line) {
    struct local_line *l = malloc(sizeof *l);
    if (l == NULL) return;
    l->text = strdup(line);
    l->next = NULL;
    pthread_mutex_lock(&g_mu);
    if (g_local_tail != NULL) g_local_tail->next = l;
    else g_local_head = l;
    g_local_tail = l;
    pthread_mutex_unlock(&g_mu);
    wake_loop();
}

/* ---------------------------------------------------------------- callbacks */

/*
 * One server line and the listener method it calls (the line's name, except onRoomClose, which is
 * RoomListener.onClose). fmt has one letter per Java argument, in the method's order: I int, J
 * long, S one word, R the rest of the line (read after every other word, so it comes last on the
 * wire), z a constant 0L, e a constant "".
 */
struct callback {
    const char *name;
    int listener;
    const char *sig;
    const char *fmt;
    const char *method;
};

static const struct callback CALLBACKS[] = {
    {"onLogin", L_LOGIN, "(I)V", "I"},
    {"onGetUid", L_LOGIN, "(J)V", "J"},
    {"onGetToken", L_LOGIN, "(JLjava/lang/String;Ljava/lang/String;)V", "JSR"},
    {"onKickOff", L_LOGIN, "()V", ""},
    {"onClose", L_LOGIN, "(I)V", "I"},
    {"onNotification", L_LOGIN, "(JLjava/lang/String;)V", "JR"},
    {"onTryRestoreLogin", L_LOGIN, "(I)V", "I"},
    {"onRestoreLogined", L_LOGIN, "()V", ""},
    {"onJoinRoom", L_ROOM, "(I)V", "I"},
    {"onLeaveRoom", L_ROOM, "(I)V", "I"},
    {"onUserInit", L_ROOM, "(JLjava/lang/String;II)V", "JRII"},
    {"onUserJoin", L_ROOM, "(JLjava/lang/String;II)V", "JRII"},
    {"onUserLeave", L_ROOM, "(J)V", "J"},
    {"onTextChat", L_ROOM, "(JJLjava/lang/String;JJLjava/lang/String;J)V", "JzezzRz"},
    {"onPluginResponse", L_ROOM, "(ILjava/lang/String;)V", "IR"},
    {"onUserKickOff", L_ROOM, "(JJ)V", "JJ"},
    {"onDisableText", L_ROOM, "(JJ)V", "JJ"},
    {"onEnableText", L_ROOM, "(JJ)V", "JJ"},
    {"onAddManager", L_ROOM, "(J)V", "J"},
    {"onRemoveManager", L_ROOM, "(J)V", "J"},
    {"onReconnectRoom", L_ROOM, "(I)V", "I"},
    {"onRoomClose", L_ROOM, "()V", "", "onClose"},
    {"onContected", L_IM, "()V", ""},
    {"onTimeout", L_IM, "()V", ""},
    {"onContactList", L_IM, "(JIILjava/lang/String;)V", "JIIR"},
    {"onFriendOnline", L_IM, "(J)V", "J"},
    {"onFriendOffline", L_IM, "(J)V", "J"},
    {"onTextMessage", L_IM, "(JLjava/lang/String;)V", "JR"},
    {"onTextMessageSent", L_IM, "(J)V", "J"},
    {"onFriendRequest", L_IM, "(JLjava/lang/String;)V", "JR"},
    {"onFriendRequestReply", L_IM, "(JI)V", "JI"},
    {"onFriendAdd", L_IM, "(J)V", "J"},
    {"onFriendRemove", L_IM, "(J)V", "J"},
    {"onInviteMessage", L_IM, "(JLjava/lang/String;)V", "JR"},
};

/* Cuts the next space-separated word off *p. */
static char *next_word(char **p) {
    char *s = *p;
    while (*s == ' ') s++;
    char *e = s;
    while (*e && *e != ' ') e++;
    if (*e) *e++ = '\0';
    *p = e;
    return s;
}

/* Calls the listener method for one line. The line is changed in place. */
static void call_listener(JNIEnv *env, const struct callback *cb, char *args) {
    jobject *slot = cb->listener == L_LOGIN ? &g_login_l : cb->listener == L_ROOM ? &g_room_l : &g_im_l;
    jobject l = listener_ref(env, slot);
    if (l == NULL) return;
    jvalue v[8];
    jstring strs[8];
    int nstr = 0;
    size_t nargs = strlen(cb->fmt);
    for (size_t i = 0; i < nargs; i++) {
        char f = cb->fmt[i];
        if (f == 'I' || f == 'J' || f == 'S') {
            char *w = next_word(&args);
            if (f == 'I') v[i].i = (jint) strtol(w, NULL, 10);
            else if (f == 'J') v[i].j = (jlong) strtoll(w, NULL, 10);
            else {
                unescape(w);
                v[i].l = strs[nstr++] = java_from_utf8(env, w);
            }
        } else if (f == 'z') {
            v[i].j = 0;
        } else if (f == 'e') {
            v[i].l = strs[nstr++] = java_from_utf8(env, "");
        }
    }
    for (size_t i = 0; i < nargs; i++) {
        if (cb->fmt[i] == 'R') {
            unescape(args);
            v[i].l = strs[nstr++] = java_from_utf8(env, args);
        }
    }
    jclass cls = (*env)->GetObjectClass(env, l);
    jmethodID m = (*env)->GetMethodID(env, cls, cb->method != NULL ? cb->method : cb->name, cb->sig);
    if (m != NULL) (*env)->CallVoidMethodA(env, l, m, v);
    clear_exception(env);
    (*env)->DeleteLocalRef(env, cls);
    for (int i = 0; i < nstr; i++) {
        if (strs[i] != NULL) (*env)->DeleteLocalRef(env, strs[i]);
    }
    (*env)->DeleteLocalRef(env, l);
}

/* ---------------------------------------------------------------- the loop */

static int g_quiet;              /* the current connection ends without onClose */
static long long g_login_deadline; /* when a sent login times out; 0 = none waiting */

static void close_connection(void) {
    pthread_mutex_lock(&g_send_mu);
    if (g_fd >= 0) close(g_fd);
    g_fd = -1;
    pthread_mutex_unlock(&g_send_mu);
}

static void fake_line(JNIEnv *env, const char *line);

/* The connection ended (EOF, error, or a login timeout). */
static void connection_lost(JNIEnv *env) {
    close_connection();
    if (g_login_deadline != 0) {
        g_login_deadline = 0;
        fake_line(env, "onLogin 555");
    } else if (!g_quiet) {
        fake_line(env, "onClose 0");
        fake_line(env, "onRoomClose");
    }
    g_quiet = 1;
}

static void handle_line(JNIEnv *env, char *line) {
    size_t n = strlen(line);
    if (n > 0 && line[n - 1] == '\r') line[--n] = '\0';
    if (n == 0 || line[0] == '#') return;
    char *args = line;
    char *name = next_word(&args);
    if (strcmp(name, "onLogin") == 0) {
        g_login_deadline = 0;
        if (strtol(args, NULL, 10) != 200) g_quiet = 1;
    } else if (strcmp(name, "onKickOff") == 0) {
        g_quiet = 1;
    }
    for (size_t i = 0; i < sizeof CALLBACKS / sizeof CALLBACKS[0]; i++) {
        if (strcmp(CALLBACKS[i].name, name) == 0) {
            call_listener(env, &CALLBACKS[i], args);
            return;
        }
    }
}

static void fake_line(JNIEnv *env, const char *line) {
    char *copy = strdup(line);
    if (copy == NULL) return;
    proto_log(env, "< (local)", copy);
    handle_line(env, copy);
    free(copy);
}

/* Connects to g_addr. 0 and the socket in *out, or the onLogin code to report. */
static int connect_server(int *out) {
    char addr[256];
    pthread_mutex_lock(&g_mu);
    snprintf(addr, sizeof addr, "%s", g_addr);
    pthread_mutex_unlock(&g_mu);
    const char *port = getenv("RCSHOW_PORT");
    if (port == NULL || *port == '\0') port = DEFAULT_PORT;
    char *colon = strrchr(addr, ':');
    if (colon != NULL && strchr(addr, ':') == colon) {
        *colon = '\0';
        port = colon + 1;
    }
    if (addr[0] == '\0') return 555;
    struct addrinfo hints, *res = NULL;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(addr, port, &hints, &res) != 0 || res == NULL) return 555;
    int code = 555;
    for (struct addrinfo *ai = res; ai != NULL; ai = ai->ai_next) {
        int fd = socket(ai->ai_family, ai->ai_socktype | SOCK_CLOEXEC, ai->ai_protocol);
        if (fd < 0) continue;
        int fl = fcntl(fd, F_GETFL, 0);
        fcntl(fd, F_SETFL, fl | O_NONBLOCK);
        int r = connect(fd, ai->ai_addr, ai->ai_addrlen);
        if (r < 0 && errno == EINPROGRESS) {
            struct pollfd p = {fd, POLLOUT, 0};
            int pr;
            do {
                pr = poll(&p, 1, CONNECT_TIMEOUT_MS);
            } while (pr < 0 && errno == EINTR);
            if (pr == 0) {
                code = 408;
                close(fd);
                continue;
            }
            int err = 0;
            socklen_t len = sizeof err;
            getsockopt(fd, SOL_SOCKET, SO_ERROR, &err, &len);
            r = err == 0 ? 0 : -1;
        }
        if (r == 0) {
            fcntl(fd, F_SETFL, fl);
            int one = 1;
            setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);
            *out = fd;
            freeaddrinfo(res);
            return 0;
        }
        close(fd);
    }
    freeaddrinfo(res);
    return code;
}

/* Opens a fresh connection for a login and sends its line. */
static void do_login(JNIEnv *env, char *line) {
    close_connection();
    g_login_deadline = 0;
    g_quiet = 1;
    int fd = -1;
    int code = connect_server(&fd);
    if (code != 0) {
        char msg[32];
        snprintf(msg, sizeof msg, "onLogin %d", code);
        fake_line(env, msg);
        return;
    }
    pthread_mutex_lock(&g_send_mu);
    g_fd = fd;
    pthread_mutex_unlock(&g_send_mu);
    g_quiet = 0;
    if (send_line(env, line) != 0) {
        connection_lost(env);
        return;
    }
    g_login_deadline = now_ms() + LOGIN_TIMEOUT_MS;
}

static void run_loop(JNIEnv *env, int gen) {
    struct buf in = {0};
    char chunk[4096];
    while (!g_stop && g_gen == gen) {
        /* Requests from the other natives. */
        pthread_mutex_lock(&g_mu);
        char *login = g_login_line;
        g_login_line = NULL;
        int close_req = g_close_req;
        g_close_req = 0;
        struct local_line *locals = g_local_head;
        g_local_head = g_local_tail = NULL;
        pthread_mutex_unlock(&g_mu);
        while (locals != NULL) {
            struct local_line *next = locals->next;
            fake_line(env, locals->text);
            free(locals->text);
            free(locals);
            locals = next;
        }
        if (close_req) {
            g_quiet = 1;
            g_login_deadline = 0;
            close_connection();
        }
        if (login != NULL) {
            in.len = 0;
            do_login(env, login);
            free(login);
            continue;
        }

        struct pollfd p[2];
        p[0].fd = g_wake[0];
        p[0].events = POLLIN;
        p[0].revents = 0;
        int nfds = 1;
        if (g_fd >= 0) {
            p[1].fd = g_fd;
            p[1].events = POLLIN;
            p[1].revents = 0;
            nfds = 2;
        }
        int timeout = -1;
        if (g_login_deadline != 0) {
            long long left = g_login_deadline - now_ms();
            timeout = left > 0 ? (int) left : 0;
        }
        int r = poll(p, (nfds_t) nfds, timeout);
        if (r < 0 && errno != EINTR) break;
        if (r == 0 && g_login_deadline != 0 && now_ms() >= g_login_deadline) {
            g_login_deadline = 0;
            g_quiet = 1;
            close_connection();
            fake_line(env, "onLogin 408");
            continue;
        }
        if (r > 0 && (p[0].revents & POLLIN)) {
            char drain[64];
            while (read(g_wake[0], drain, sizeof drain) > 0) {
            }
        }
        if (nfds == 2 && (p[1].revents & (POLLIN | POLLHUP | POLLERR))) {
            ssize_t n = recv(g_fd, chunk, sizeof chunk, 0);
            if (n < 0 && errno == EINTR) continue;
            if (n <= 0) {
                in.len = 0;
                connection_lost(env);
                continue;
            }
            buf_add(&in, chunk, (size_t) n);
            size_t start = 0;
            for (size_t i = 0; i < in.len; i++) {
                if (in.p[i] == '\n') {
                    in.p[i] = '\0';
                    proto_log(env, "<", in.p + start);
                    handle_line(env, in.p + start);
                    start = i + 1;
                }
            }
            if (start > 0) {
                memmove(in.p, in.p + start, in.len - start);
                in.len -= start;
                in.p[in.len] = '\0';
            }
        }
    }
    free(in.p);
    if (g_gen != gen) return;  /* a newer loop took over the connection */
    g_quiet = 1;
    g_login_deadline = 0;
    close_connection();
    g_stop = 0;
}

/* ---------------------------------------------------------------- JNI */

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void) vm;
    (void) reserved;
    if (pipe(g_wake) == 0) {
        for (int i = 0; i < 2; i++) {
            fcntl(g_wake[i], F_SETFL, fcntl(g_wake[i], F_GETFL, 0) | O_NONBLOCK);
            fcntl(g_wake[i], F_SETFD, FD_CLOEXEC);
        }
    }
    return JNI_VERSION_1_6;
}

#define NATIVE(name) JNICALL Java_rc_letshow_protocol_RCNative_##name

JNIEXPORT void NATIVE(init)(JNIEnv *env, jclass c, jobject listener) {
    (void) c;
    set_listener(env, &g_login_l, listener);
}

JNIEXPORT void NATIVE(setProtoLogListener)(JNIEnv *env, jclass c, jobject listener) {
    (void) c;
    set_listener(env, &g_log_l, listener);
}

JNIEXPORT void NATIVE(setRoomListener)(JNIEnv *env, jclass c, jobject listener) {
    (void) c;
    set_listener(env, &g_room_l, listener);
}

/* No more callbacks after this; the connection closes when the loop stops. */
JNIEXPORT void NATIVE(unInit)(JNIEnv *env, jclass c) {
    (void) c;
    set_listener(env, &g_login_l, NULL);
    set_listener(env, &g_room_l, NULL);
    set_listener(env, &g_im_l, NULL);
    set_listener(env, &g_log_l, NULL);
}

JNIEXPORT void NATIVE(ping)(JNIEnv *env, jclass c) {
    (void) c;
    send_line(env, "ping");
}

static void im_login(JNIEnv *env, jlong uid, jobject listener) {
    set_listener(env, &g_im_l, listener);
    struct buf b = {0};
    buf_str(&b, "im login");
    buf_long(&b, uid);
    send_buf(env, &b);
}

JNIEXPORT void NATIVE(imlogin)(JNIEnv *env, jclass c, jlong uid, jobject listener) {
    (void) c;
    im_login(env, uid, listener);
}

JNIEXPORT void NATIVE(imrelogin)(JNIEnv *env, jclass c, jlong uid, jobject listener) {
    (void) c;
    im_login(env, uid, listener);
}

JNIEXPORT void NATIVE(imlogout)(JNIEnv *env, jclass c) {
    (void) c;
    send_line(env, "im logout");
}

/*
 * ImApiImpl passes (toUid, toAccount, B64(toNick), myAccount, B64(myNick), B64(extra)). The
 * server knows both accounts and nicks, so only the uid and the decoded extra text travel.
 */
JNIEXPORT void NATIVE(addFriend)(JNIEnv *env, jclass c, jlong toUid, jstring toAccount, jstring toNick,
                                 jstring myAccount, jstring myNick, jstring extra) {
    (void) c;
    (void) toAccount;
    (void) toNick;
    (void) myAccount;
    (void) myNick;
    char *b64 = utf8_from_java(env, extra);
    char *text = base64_decode(b64);
    struct buf b = {0};
    buf_str(&b, "im add");
    buf_long(&b, toUid);
    buf_str(&b, " ");
    buf_escaped(&b, text);
    send_buf(env, &b);
    free(text);
    free(b64);
}

static void request_login(const char *line) {
    pthread_mutex_lock(&g_mu);
    free(g_login_line);
    g_login_line = strdup(line);
    pthread_mutex_unlock(&g_mu);
    wake_loop();
}

JNIEXPORT void NATIVE(loginByAccount)(JNIEnv *env, jclass c, jstring account, jstring password) {
    (void) c;
    char *acc = utf8_from_java(env, account);
    char *pwd = utf8_from_java(env, password);
    struct buf b = {0};
    buf_str(&b, "login ");
    buf_str(&b, acc);
    buf_str(&b, " ");
    buf_escaped(&b, pwd);
    request_login(b.p != NULL ? b.p : "login");
    free(b.p);
    free(acc);
    free(pwd);
}

JNIEXPORT void NATIVE(loginByToken)(JNIEnv *env, jclass c, jlong uid, jstring token, jstring extra) {
    (void) c;
    char *tok = utf8_from_java(env, token);
    char *ext = utf8_from_java(env, extra);
    struct buf b = {0};
    buf_str(&b, "token");
    buf_long(&b, uid);
    buf_str(&b, " ");
    buf_str(&b, tok);
    if (*ext) {
        buf_str(&b, " ");
        buf_str(&b, ext);
    }
    request_login(b.p != NULL ? b.p : "token");
    free(b.p);
    free(tok);
    free(ext);
}

JNIEXPORT void NATIVE(logout)(JNIEnv *env, jclass c) {
    (void) c;
    send_line(env, "logout");
    pthread_mutex_lock(&g_mu);
    g_close_req = 1;
    free(g_login_line);
    g_login_line = NULL;
    pthread_mutex_unlock(&g_mu);
    wake_loop();
}

/* Called as (friendUid, msgId, text) by ImApiImpl. */
JNIEXPORT void NATIVE(sendTextMessage)(JNIEnv *env, jclass c, jlong toUid, jlong msgId, jstring msg) {
    (void) c;
    char *text = utf8_from_java(env, msg);
    struct buf b = {0};
    buf_str(&b, "im msg");
    buf_long(&b, toUid);
    buf_long(&b, msgId);
    buf_str(&b, " ");
    buf_escaped(&b, text);
    send_buf(env, &b);
    free(text);
}

/* Room chat; only the content is read (RCConnector passes (0, "", 0, 14, text, 0)). */
JNIEXPORT void NATIVE(text)(JNIEnv *env, jclass c, jlong reqId, jstring className, jlong senderUid, jlong uid,
                            jstring content, jlong senderId) {
    (void) c;
    (void) reqId;
    (void) className;
    (void) senderUid;
    (void) uid;
    (void) senderId;
    char *text = utf8_from_java(env, content);
    struct buf b = {0};
    buf_str(&b, "text ");
    buf_escaped(&b, text);
    send_buf(env, &b);
    free(text);
}

JNIEXPORT void NATIVE(leaveShowRoom)(JNIEnv *env, jclass c) {
    (void) c;
    send_line(env, "leave");
}

JNIEXPORT void NATIVE(joinShowRoom)(JNIEnv *env, jclass c, jlong sid, jlong cid) {
    (void) c;
    struct buf b = {0};
    buf_str(&b, "join");
    buf_long(&b, sid);
    buf_long(&b, cid);
    if (send_buf(env, &b) != 0) push_local("onJoinRoom 555");
}

JNIEXPORT void NATIVE(kickOff)(JNIEnv *env, jclass c, jlong uid, jstring reason, jlong roomId) {
    (void) c;
    (void) roomId;
    char *text = utf8_from_java(env, reason);
    struct buf b = {0};
    buf_str(&b, "kick");
    buf_long(&b, uid);
    buf_str(&b, " ");
    buf_escaped(&b, text);
    send_buf(env, &b);
    free(text);
}

static void send_uid_command(JNIEnv *env, const char *cmd, jlong uid) {
    struct buf b = {0};
    buf_str(&b, cmd);
    buf_long(&b, uid);
    send_buf(env, &b);
}

JNIEXPORT void NATIVE(removeFriend)(JNIEnv *env, jclass c, jlong uid) {
    (void) c;
    send_uid_command(env, "im remove", uid);
}

JNIEXPORT void NATIVE(addManager)(JNIEnv *env, jclass c, jlong uid) {
    (void) c;
    send_uid_command(env, "admin", uid);
}

JNIEXPORT void NATIVE(removeManager)(JNIEnv *env, jclass c, jlong uid) {
    (void) c;
    send_uid_command(env, "unadmin", uid);
}

JNIEXPORT void NATIVE(disableText)(JNIEnv *env, jclass c, jlong uid) {
    (void) c;
    send_uid_command(env, "mute", uid);
}

JNIEXPORT void NATIVE(enableText)(JNIEnv *env, jclass c, jlong uid) {
    (void) c;
    send_uid_command(env, "unmute", uid);
}

JNIEXPORT void NATIVE(replyFriendRequest)(JNIEnv *env, jclass c, jlong fromUid, jint result) {
    (void) c;
    struct buf b = {0};
    buf_str(&b, "im reply");
    buf_long(&b, fromUid);
    buf_long(&b, result);
    send_buf(env, &b);
}

JNIEXPORT void NATIVE(forwardToPlugin)(JNIEnv *env, jclass c, jint pluginId, jstring msg) {
    (void) c;
    char *json = utf8_from_java(env, msg);
    struct buf b = {0};
    buf_str(&b, "plugin");
    buf_long(&b, pluginId);
    buf_str(&b, " ");
    buf_escaped(&b, json);
    send_buf(env, &b);
    free(json);
}

JNIEXPORT void NATIVE(setLbsAddress)(JNIEnv *env, jclass c, jstring url) {
    (void) c;
    char *s = utf8_from_java(env, url);
    pthread_mutex_lock(&g_mu);
    snprintf(g_addr, sizeof g_addr, "%s", s);
    pthread_mutex_unlock(&g_mu);
    free(s);
}

/*
 * The loop; blocks until stop(). Runs on RCNative.Loop's thread, a Java thread. A second init in
 * the same process (a service made again) starts another loop, which takes over from the first.
 */
JNIEXPORT void NATIVE(start)(JNIEnv *env, jclass c) {
    (void) c;
    int gen = __sync_add_and_fetch(&g_gen, 1);
    wake_loop();
    run_loop(env, gen);
}

JNIEXPORT void NATIVE(stop)(JNIEnv *env, jclass c) {
    (void) env;
    (void) c;
    g_stop = 1;
    wake_loop();
}
