package rc.letshow.controller;

import de.greenrobot.event.EventBus;

import rc.letshow.api.WidgetApp;
import rc.letshow.api.interfaces.IClientApi;
import rc.letshow.api.widget.ShowPlugin;
import rc.letshow.api.widget.VideoPlugin;

/**
 * Parent of the controllers. It gives them the event bus and the client API with its show and video
 * plugins, taken from WidgetApp when the controller is made. The plugins exist only once ClientApi
 * has been initialised (after the service connected), so a controller made before that holds null
 * plugins. Subclasses register on the bus themselves and unregister in gc().
 */
public class BaseController {
    protected EventBus bus = EventBus.getDefault();
    protected IClientApi _clientApi;
    protected ShowPlugin _showPlugin;
    protected VideoPlugin _videoPlugin;

    public BaseController() {
        WidgetApp app = WidgetApp.getInstance();
        if (app != null) {
            _clientApi = app.getClientApi();
            _showPlugin = app.getShowPlugin();
            _videoPlugin = app.getVideoPlugin();
        }
    }

    /**
     * Releases what the controller holds. Subclasses override it to unregister from the bus and
     * cancel their tasks.
     */
    public void gc() {
    }
}
