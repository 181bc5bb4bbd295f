/*
 * Plain holder for a name and gender, both set by the constructor.
 */
package rc.letshow.api.model.facebook;

public class FacebookMyInfo {
    public String name = "";
    public String gender = "";

    public FacebookMyInfo(String name, String gender) {
        this.name = name;
        this.gender = gender;
    }

}
