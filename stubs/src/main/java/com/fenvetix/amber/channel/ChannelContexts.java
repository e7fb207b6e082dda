/*
 * Stand-in for the framework engine, which is not in this repository: a plain version of the
 * members that the parts call, so that their code runs. Not the engine itself.
 */
package com.fenvetix.amber.channel;

/**
 * The channel context bound to the current thread.
 */
public final class ChannelContexts {

    private static final ThreadLocal<ChannelContext> CURRENT = new ThreadLocal<ChannelContext>();

    private ChannelContexts() {
    }

    public static ChannelContext getContext() {
        return CURRENT.get();
    }

    /**
     * Binds the context to this thread; null unbinds it.
     */
    public static void setContext(ChannelContext context) {
        if (context == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(context);
        }
    }
}
