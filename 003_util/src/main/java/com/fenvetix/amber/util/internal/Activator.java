/*
 * Switches ClassHelper to an OSGi-backed Loader when the bundle starts and back to a StdLoader
 * when it stops. It also registers itself for bundle events, but every event type falls to the
 * default branch, so no event changes anything.
 */
package com.fenvetix.amber.util.internal;

import com.fenvetix.amber.util.ClassHelper;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleEvent;
import org.osgi.framework.BundleListener;

public class Activator implements BundleActivator, BundleListener {

    @Override
    public void start(final BundleContext ctx) throws Exception {
        ClassHelper.setLoader(new OsgiLoader(ctx));

        ctx.addBundleListener(this);

    }

    @Override
    public void stop(final BundleContext ctx) throws Exception {
        ClassHelper.setLoader(new StdLoader());
        ctx.removeBundleListener(this);

    }

    @Override
    public void bundleChanged(final BundleEvent event) {
        switch (event.getType()) {
        default:
            break;
        }
    }

}
