/*
 * Enumerates configuration property keys: each constant carries its dotted key string, and
 * toString returns that string, so a constant prints as its key.
 */
package utils;

public enum AppPropConst {
    USER_NAME("user.name"),
    USER_PASSWORD("user.password"),
    SERVER_IP("server.ip"),
    SEEVER_PORT("server.port"),
    PROJECT_NAME("project.name"),
    TRUSTSTORE_PATH("truststore.path"),
    TRUSTSTORE_PASSWORD("truststore.password"),
    LOG_TRAFFIC("log.traffic");

    private final String propName;

    AppPropConst(String name) {
        propName = name;
    }

    @Override
    public String toString() {
        return propName;

    }
}
