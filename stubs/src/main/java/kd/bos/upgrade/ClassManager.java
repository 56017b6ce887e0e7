// Stand-in of the host platform class kd.bos.upgrade.ClassManager, written from this project's callers.
package kd.bos.upgrade;

public final class ClassManager {
    private ClassManager() {
    }

    /** Loads a class through the thread's class loader; an unknown name throws IllegalArgumentException. */
    public static Class<?> forName(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            return Class.forName(className, true, cl == null ? ClassManager.class.getClassLoader() : cl);
        } catch (ClassNotFoundException e) {
            throw new IllegalArgumentException("class not found: " + className, e);
        }
    }
}
