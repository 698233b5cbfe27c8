package com.fendenor.irf.config;

import org.springframework.context.ApplicationContext;

/**
 * Reaches the application's Spring beans from code that Spring does not create. The context's
 * XML hands it the ApplicationContextProvider.
 */
public final class BeanAccessor {
    private static final BeanAccessor INSTANCE = new BeanAccessor();
    private ApplicationContextProvider applicationContextProvider;

    private BeanAccessor() {
    }

    public static BeanAccessor getInstance() {
        return INSTANCE;
    }

    /**
     * Null when there is no Spring context or it holds no bean of that name.
     */
    public Object getBean(String name) {
        ApplicationContext context = applicationContextProvider == null ? null
                : applicationContextProvider.getApplicationContext();
        if (context == null || !context.containsBean(name)) {
            return null;
        }
        return context.getBean(name);
    }

    public ApplicationContextProvider getApplicationContextProvider() {
        return applicationContextProvider;
    }

    public void setApplicationContextProvider(ApplicationContextProvider applicationContextProvider) {
        this.applicationContextProvider = applicationContextProvider;
    }
}
