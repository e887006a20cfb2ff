/*
 * The Application subclass publishes itself in a static field set in onCreate, so getInstance
 * returns null before the application is created. It owns one cookie list and one session. Session
 * is an inner class so that logout clears that same list.
 */
package com.torvodex.utils;

import android.app.Application;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: holds the account session and the cookies the suggestion connection sends.
 */
public class BaseApp extends Application {
    private static BaseApp instance;

    private final CookieStore cookieStore = new CookieStore();
    private final Session session = new Session();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public static BaseApp getInstance() {
        return instance;
    }

    public Session getSession() {
        return session;
    }

    public CookieStore getCookieStore() {
        return cookieStore;
    }

    public final class Session {
        /**
         * Signs out: the session's cookies are dropped.
         */
        public void logout() {
            cookieStore.getCookies().clear();
        }
    }

    public static final class CookieStore {
        /**
         * getCookies returns this list as is, so every caller shares and edits the one list.
         */
        private final List<String> cookies = new ArrayList<>();

        public List<String> getCookies() {
            return cookies;
        }
    }
}
