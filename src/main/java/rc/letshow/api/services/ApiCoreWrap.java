/*
 * Bundles the login, room and IM API objects behind the ApiCore getters. Extending Binder lets the
 * bundle be handed out as an Android service binder.
 */
package rc.letshow.api.services;

import android.os.Binder;

public class ApiCoreWrap extends Binder implements ApiCore {
    LoginApi _login;
    RoomApi  _room;
    ImApi    _im;

    public ApiCoreWrap(LoginApi login, RoomApi room, ImApi im) {
        super();
        _login = login;
        _room = room;
        _im = im;
    }

    @Override
    public LoginApi getLoginApi() {
        return _login;
    }

    @Override
    public RoomApi getRoomApi() {
        return _room;
    }

    @Override
    public ImApi getImApi() {
        return _im;
    }

}
