package utils;

/**
 * The product name and the path of its app.properties, set once at start.
 */
public class Configuration {

    private static final Configuration instance = new Configuration();

    private volatile String productName;
    private volatile String appPropPath;

    public static Configuration getInstance() {
        return instance;
    }

    public void configure(String productName, String appPropPath) {
        this.productName = productName;
        this.appPropPath = appPropPath;
    }

    /**
     * @throws IllegalStateException until {@link #configure} has run
     */
    public void checkConfiguration() {
        if (productName == null || appPropPath == null) {
            throw new IllegalStateException("Configuration is not set: product name and app properties path are required");
        }
    }

    public String getAppPropPath() {
        return appPropPath;
    }

    public String getProductName() {
        return productName;
    }
}
