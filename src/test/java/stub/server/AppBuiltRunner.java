package stub.server;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.runner.Description;
import org.junit.runner.notification.RunNotifier;
import org.junit.runners.model.InitializationError;
import org.junit.runners.model.Statement;
import org.robolectric.RobolectricTestRunner;

/**
 * Runs a test class of the app through the server stand-in in Robolectric once the app classes it
 * needs ({@link Needs}, plus the manifest's application class) are in the build; until then its
 * tests are reported as ignored instead of failing while Robolectric sets the application up.
 */
public final class AppBuiltRunner extends RobolectricTestRunner {

    /** The app classes (binary names) a test class needs. */
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.TYPE)
    public @interface Needs {
        String[] value();
    }

    public AppBuiltRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected Statement classBlock(RunNotifier notifier) {
        if (!built("mpay.apps.mpaywallet.application.WalletApplication")) {
            return ignoreAll(notifier);
        }
        Needs needs = getTestClass().getJavaClass().getAnnotation(Needs.class);
        if (needs != null) {
            for (String name : needs.value()) {
                if (!built(name)) {
                    return ignoreAll(notifier);
                }
            }
        }
        return super.classBlock(notifier);
    }

    private Statement ignoreAll(RunNotifier notifier) {
        return new Statement() {
            @Override
            public void evaluate() {
                for (Description d : getDescription().getChildren()) {
                    notifier.fireTestIgnored(d);
                }
            }
        };
    }

    private static boolean built(String className) {
        return AppBuiltRunner.class.getClassLoader().getResource(className.replace('.', '/') + ".class") != null;
    }
}
