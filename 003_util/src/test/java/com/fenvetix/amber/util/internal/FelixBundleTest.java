/*
 * Checks that the util classes behave differently when they run inside an OSGi bundle and when
 * they are used plainly. The first test starts an embedded Felix framework and installs
 * target/classes by reference. It reaches the bundle's own copies of ClassHelper and Loader only
 * through reflection, because those classes are not the ones this test was compiled against.
 * Through the loader held in ClassHelper it registers, looks up and unregisters a service, then
 * stops the bundle and sees isOsgi turn false. The second test runs the same service round trip on
 * StdLoader directly, with no framework.
 */
package com.fenvetix.amber.util.internal;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.Collection;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.apache.felix.framework.Felix;
import org.junit.jupiter.api.Test;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;

/**
 * Starts the util bundle (the built classes with their manifest) in Apache Felix and drives it
 * through the bundle's own classes.
 */
class FelixBundleTest {

    @Test
    void bundleSetsOsgiLoaderAndServices() throws Exception {
        Map<String, Object> config = new HashMap<String, Object>();
        // Each run gets its own new storage directory, and the clean-on-first-init flag keeps a
        // cached bundle from an earlier run from being reused.
        config.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
        config.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);
        Felix felix = new Felix(config);
        felix.start();
        try {
            File classes = new File("target/classes").getAbsoluteFile();
            // The reference: scheme makes Felix read the classes directory in place rather than
            // copying it, so the current build output and its manifest are what get tested.
            Bundle bundle = felix.getBundleContext().installBundle("reference:" + classes.toURI());
            bundle.start();
            assertEquals(Bundle.ACTIVE, bundle.getState());

            Class<?> helper = bundle.loadClass("com.fenvetix.amber.util.ClassHelper");
            // The bundle's class loader defines its own ClassHelper. assertNotSame proves the test
            // is not looking at the class from the test classpath, which is why every later call
            // goes through reflection.
            assertNotSame(com.fenvetix.amber.util.ClassHelper.class, helper);
            Method isOsgi = helper.getMethod("isOsgi");
            Method forName = helper.getMethod("forName", String.class, ClassLoader.class);
            assertEquals(true, isOsgi.invoke(null));
            // A null loader must still resolve the framework class, and assertSame checks it is
            // the framework's own Bundle class, shared with this test.
            assertSame(Bundle.class, forName.invoke(null, "org.osgi.framework.Bundle", null));
            // getBundle on the helper's own class must report the installed bundle, so starting
            // the bundle linked the helper to it.
            assertSame(bundle, helper.getMethod("getBundle", Class.class).invoke(null, helper));

            // The private static field is read because the test needs the loader that bundle start
            // installed, not a new one.
            Field field = helper.getDeclaredField("loader");
            field.setAccessible(true);
            Object loader = field.get(null);
            Class<?> loaderType = bundle.loadClass("com.fenvetix.amber.util.internal.Loader");
            Runnable service = () -> { };
            Object registration = loaderType.getMethod("registerService", Class.class, Object.class, java.util.Dictionary.class)
                    .invoke(loader, Runnable.class, service, new Hashtable<String, Object>());
            Object reference = loaderType.getMethod("getServiceReference", Class.class).invoke(loader, Runnable.class);
            // ServiceReference is resolved through the bundle by name, since the type visible here
            // is not the one the bundle's loader returns.
            assertSame(service, bundle.loadClass(ServiceReference.class.getName()).getMethod("getService").invoke(reference));
            Collection<?> references = (Collection<?>) loaderType.getMethod("getServiceReferences", Class.class, String.class)
                    .invoke(loader, Runnable.class, null);
            assertEquals(1, references.size());
            // After unregister the same lookup must give an empty collection, not the old
            // reference.
            bundle.loadClass(ServiceRegistration.class.getName()).getMethod("unregister").invoke(registration);
            assertTrue(((Collection<?>) loaderType.getMethod("getServiceReferences", Class.class, String.class)
                    .invoke(loader, Runnable.class, null)).isEmpty());

            bundle.stop();
            // Stopping the bundle must switch the helper back to non-OSGi mode while its class can
            // still be called.
            assertEquals(false, isOsgi.invoke(null));
        } finally {
            // The framework is stopped in finally so a failed assertion leaves no framework
            // threads running; waitForStop caps the wait at ten seconds.
            felix.stop();
            felix.waitForStop(10000);
        }
    }

    @Test
    void stdLoaderKeepsServicesInMemory() {
        // StdLoader keeps registrations in memory; after unregister the single-reference lookup
        // gives null, not an empty value.
        StdLoader loader = new StdLoader();
        assertFalse(loader.isOsgi());
        Runnable service = () -> { };
        ServiceRegistration<Runnable> registration = loader.registerService(Runnable.class, service, null);
        assertSame(service, loader.getServiceReference(Runnable.class).getService());
        assertEquals(1, loader.getServiceReferences(Runnable.class, null).size());
        registration.unregister();
        assertEquals(null, loader.getServiceReference(Runnable.class));
    }
}
