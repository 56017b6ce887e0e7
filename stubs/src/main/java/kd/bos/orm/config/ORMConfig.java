// Stand-in of the host platform class kd.bos.orm.config.ORMConfig, written from this project's callers.
package kd.bos.orm.config;

public class ORMConfig {
    public static final Setting PRIVACY_ENABLE = new Setting(false);
    public static final Setting LOG_RECORD = new Setting(false);

    public static final class Setting {
        private final boolean value;

        Setting(boolean value) {
            this.value = value;
        }

        public boolean getBoolean() {
            return value;
        }
    }
}
