package rc.letshow.ui;

import rc.letshow.TestServers;
import rc.letshow.api.WidgetApp;
import rc.letshow.api.services.LoginApi;
import rc.letshow.manager.UserInfoManager;

/** Set-up for tests of screens behind the login: signs in through the app's client API and waits for the profile. */
final class SignIn {
    private SignIn() {
    }

    static void as(String account, String password) throws Exception {
        TestServers.waitFor("the service", () -> WidgetApp.getInstance().getApiCore() != null);
        WidgetApp.getInstance().getClientApi().loginByAccount(account, password);
        LoginApi login = WidgetApp.getInstance().getApiCore().getLoginApi();
        TestServers.waitFor("the login", () -> login.getLoginState() == 5);
        TestServers.waitFor("the profile", () -> UserInfoManager.getInstance().getMyInfo() != null
                && !UserInfoManager.getInstance().getMyInfo().getAccount().isEmpty());
    }
}
