package cli;

import utils.AppPropConst;

/**
 * The command line.
 */
public class Command {

    /**
     * The keys the command line stores in app.properties.
     */
    public enum StoredData {
        USER_NAME(AppPropConst.USER_NAME),
        USER_PASSWORD(AppPropConst.USER_PASSWORD),
        SERVER_IP(AppPropConst.SERVER_IP),
        SERVER_PORT(AppPropConst.SEEVER_PORT),
        PROJECT_NAME(AppPropConst.PROJECT_NAME),
        TRUSTSTORE_PATH(AppPropConst.TRUSTSTORE_PATH),
        TRUSTSTORE_PASSWORD(AppPropConst.TRUSTSTORE_PASSWORD);

        private final AppPropConst key;

        StoredData(AppPropConst key) {
            this.key = key;
        }

        @Override
        public String toString() {
            return key.toString();
        }
    }
}
