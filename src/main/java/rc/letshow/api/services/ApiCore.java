package rc.letshow.api.services;

/**
 * The three service-side APIs, handed from RCShowService to the app through its binder
 * (ApiCoreWrap). The binder is cast to this type, so the service must run in the app's process.
 */
public interface ApiCore {
    public LoginApi getLoginApi();

    public RoomApi getRoomApi();

    public ImApi getImApi();
}
