/*
 * Implements Loader on an OSGi bundle context. A class name is resolved through the bundle that
 * exports its package to this bundle, which PackageAdmin finds. Services are registered and looked
 * up in the framework registry. Each handle returned wraps a framework reference, fetches the
 * service on first getService and caches it, so one framework get is matched by at most one unget.
 */
package com.fenvetix.amber.util.internal;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Dictionary;

import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleReference;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.service.packageadmin.ExportedPackage;
import org.osgi.service.packageadmin.PackageAdmin;

public class OsgiLoader implements Loader {

    private final BundleContext ctx;
    /**
     * Fetched on first use by getPackageAdmin and reused after that.
     */
    private PackageAdmin _packageAdmin;
    private ClassLoaderFactory loaders = new ClassLoaderFactory();

    public OsgiLoader(final BundleContext ctx) {
        this.ctx = ctx;
    }

    private PackageAdmin getPackageAdmin() {
        if (_packageAdmin == null) {
            final org.osgi.framework.ServiceReference ref = ctx.getServiceReference(PackageAdmin.class.getName());
            _packageAdmin = (PackageAdmin) ctx.getService(ref);
        }

        return _packageAdmin;
    }

    @Override
    public boolean isOsgi() {
        return true;
    }

    @Override
    public Object getBundle(final Class<?> clazz) {
        final ClassLoader cl = clazz.getClassLoader();

        // Only classes loaded by a bundle's class loader yield a bundle; bootstrap, system and
        // other classes give null.
        if (cl != null && cl instanceof BundleReference) {
            return ((BundleReference) cl).getBundle();
        } else {
            return null;
        }
    }

    @Override
    public Class<?> forName(final String className, final ClassLoader cl) throws ClassNotFoundException {
        // Example: "a.b.Foo" gives package "a.b". A name with no dot throws
        // IllegalArgumentException before any lookup.
        final int lastIndex = className.lastIndexOf('.');
        if (lastIndex == -1) {
            throw new IllegalArgumentException("Cannot load class without package: " + className);
        }
        final String pkgName = className.substring(0, lastIndex);

        final Bundle bundle = getExportingBundle(pkgName);

        final ClassLoader bundleLoader = getBundleClassLoader(bundle, cl);

        return bundleLoader.loadClass(className);

    }

    private Bundle getExportingBundle(final String packageName) {
        // Several exports of one package name can exist, such as different versions. The export
        // whose importers include this bundle is the one wired to it, so the class matches what
        // this bundle sees. If none qualifies, IllegalStateException is thrown.
        final ExportedPackage[] exportedPackages = getPackageAdmin().getExportedPackages(packageName);
        for (int i = 0; exportedPackages != null && i < exportedPackages.length; i++) {
            if (contains(exportedPackages[i].getImportingBundles(), ctx.getBundle())) {
                return exportedPackages[i].getExportingBundle();
            }
        }

        throw new IllegalStateException("Exporting bundle not found for package: " + packageName);
    }

    private boolean contains(final Object[] objects, final Object o) {
        for (int i = 0; i < objects.length; i++) {
            if (objects[i].equals(o)) {
                return true;
            }
        }

        return false;
    }

    @Override
    public ClassLoader getBundleClassLoader(final Object bundle, final ClassLoader cl) {
        // The bundle argument must be a Bundle, or the cast throws ClassCastException.
        return loaders.createClassLoader((Bundle) bundle, cl);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <S> ServiceRegistration<S> registerService(final Class<S> clazz, final S service, final Dictionary<String, ?> properties) {

        // When the service class comes from a bundle, that bundle's context performs the
        // registration. Otherwise this bundle's context does.
        final Bundle bundle = (Bundle) getBundle(service.getClass());

        final org.osgi.framework.ServiceRegistration serviceRegistration = (bundle != null ? bundle.getBundleContext() : ctx).registerService(clazz.getName(), service,
                                                                                                                                                properties);

        return new ServiceRegistration<S>() {

            Object inst;

            // Synchronized so concurrent first calls fetch the service only once. The framework
            // counts each get, and unregister ungets only once.
            @Override
            public synchronized S getService() {
                if (inst == null) {
                    inst = ctx.getService(serviceRegistration.getReference());
                }
                return clazz.cast(inst);
            }

            @Override
            public synchronized void unregister() {
                // Ungets only if getService actually fetched the object, which keeps the
                // framework's use count balanced. The registration is then withdrawn.
                if (inst != null) {
                    ctx.ungetService(serviceRegistration.getReference());
                }
                inst = null;
                serviceRegistration.unregister();
            }
        };

    }

    @SuppressWarnings("unchecked")
    @Override
    public <S> ServiceReference<S> getServiceReference(final Class<S> clazz) {
        // Resolved once, here. The handle keeps this reference even if a higher-ranked service is
        // registered later.
        final org.osgi.framework.ServiceReference serviceReference = ctx.getServiceReference(clazz.getName());
        return new ServiceReference<S>() {
            Object inst;

            @Override
            public synchronized S getService() {
                if (inst == null) {
                    inst = ctx.getService(serviceReference);
                }
                return clazz.cast(inst);
            }

            // Clears the cache, so a later getService fetches the object again.
            @Override
            public synchronized void release() {
                if (inst != null) {
                    ctx.ungetService(serviceReference);
                }
                inst = null;
            }
        };
    }

    @Override
    public <S> Collection<ServiceReference<S>> getServiceReferences(final Class<S> clazz, final String filter) {
        org.osgi.framework.ServiceReference serviceReferences[] = null;
        try {
            // A malformed filter surfaces as IllegalArgumentException carrying the syntax error.
            serviceReferences = ctx.getServiceReferences(clazz.getName(), filter);
        } catch (final InvalidSyntaxException e) {
            throw new IllegalArgumentException(e);
        }
        final Collection<ServiceReference<S>> services = new ArrayList<ServiceReference<S>>();
        // the framework returns null when no service matches
        if (serviceReferences == null) {
            return services;
        }
        for (int i = 0; i < serviceReferences.length; i++) {
            // Each reference gets its own handle with its own cache, so releasing one leaves the
            // others untouched.
            final org.osgi.framework.ServiceReference serviceReference = serviceReferences[i];
            services.add(new ServiceReference<S>() {

                Object inst;

                @Override
                public synchronized S getService() {
                    if (inst == null) {
                        inst = ctx.getService(serviceReference);
                    }
                    return clazz.cast(inst);
                }

                @Override
                public synchronized void release() {
                    if (inst != null) {
                        ctx.ungetService(serviceReference);
                    }
                    inst = null;
                }
            });
        }
        return services;
    }

}
