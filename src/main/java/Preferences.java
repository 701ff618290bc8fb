/*
 * Keeps key/value settings in a properties file named "." plus the application name, in the user's
 * home directory. The constructor loads the file if it can, the setters change values only in
 * memory, and save() writes the whole set back. Read and write failures are ignored, so a missing
 * file simply starts empty.
 */
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;

public class Preferences {

    private Properties p;
    private String appName;
    private File f;

    public Preferences(String appName) {
        String homePath = System.getProperty("user.home");
        File homeDir = new File(homePath);
        this.f = new File(homeDir, "." + appName);
        this.p = new Properties();
        try {
            FileInputStream fis = new FileInputStream(f);
            p.load(fis);
        } catch (Exception e) {
        }
    }

    /**
     * A missing or non-numeric value makes the Integer constructor throw, and the default is
     * returned instead.
     */
    public int getInt(String key, int defaultValue) {
        try {
            String value = p.getProperty(key);
            return new Integer(value).intValue();
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public void setInt(String key, int value) {
        p.put(key, "" + value);
    }

    public String getString(String key, String defaultValue) {
        return p.getProperty(key, defaultValue);
    }

    public void setString(String key, String value) {
        p.put(key, value);
    }

    public void save() {
        try {
            FileOutputStream fos = new FileOutputStream(f);
            p.save(fos, null);
            fos.close();
        } catch (Exception e) {
        }
    }

}
