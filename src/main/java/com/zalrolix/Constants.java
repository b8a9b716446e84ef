/*
 * String constants grouped by use: learning phases, section keys, and the screen names that
 * activities report to analytics. BaseActivity compares two of the screen names as literals to
 * choose orientation, so their values must stay in step with that check.
 */
package com.zalrolix;

public class Constants {

    /**
     * Phase names in capitalized form; SPEAK shares its value with Sections.SPEAK_SECTION.
     */
    public static class Phases {
        public static final String WARM_UP = "WarmUp";
        public static final String WRAP_UP = "WrapUp";
        public static final String SPEAK = "Speak";
        public static final String COMPLETE = "Complete";
    }

    /**
     * Mixes capitalized section names with lowercase keys; the lowercase ones are a separate set
     * of identifiers, not variants of the names above.
     */
    public static class Sections {
        public static final String GAME = "Game";
        public static final String VIEWER = "Viewer";
        public static final String SPEAK_SECTION = "Speak";
        /**
         * Snake-case keys, unlike the capitalized Phases.WARM_UP and Phases.WRAP_UP.
         */
        public static final String WARM_UP_KEY = "warm_up";
        public static final String WRAP_UP_KEY = "wrap_up";
        public static final String LISTEN = "listen";
        public static final String READ = "read";
        public static final String SPEAK_KEY = "speak";
    }

    /**
     * Values returned by getScreenName and logged by BaseActivity.logScreen; LoginActivity and
     * LogoutActivity use LOGIN and LOGOUT.
     */
    public static class ScreenNames {
        public static final String LOGIN = "Login";

        public static final String PROFILE = "Profile";
        public static final String EDIT_PROFILE = "Edit Profile";
        public static final String CHANGE_PASSWORD = "Change Password";
        public static final String LOGOUT = "Logout";

        public static final String BOOKSHELF = "Bookshelf";
        public static final String BOOKSHELF_SEARCH = "Bookshelf Search";
        public static final String PACKAGE_INFO = "Package Info";

        public static final String MY_WORD = "MyWord";
        public static final String MY_WORD_DETAIL = "MyWordDetail";
        public static final String MY_WORD_ADD = "MyWordAdd";
        public static final String NOTIFICATIONS = "Notifications";

        /**
         * MDR_WARM_UP and MDR_WRAP_UP are the two names BaseActivity forces to landscape.
         */
        public static final String MDR_WARM_UP = "MDR_WarmUp";
        public static final String MDR_LISTEN_UP = "MDR_ListenUp";
        public static final String MDR_READ = "MDR_Read";
        public static final String MDR_SPEAK_UP = "MDR_SpeakUp";
        public static final String MDR_WRAP_UP = "MDR_WrapUp";
        public static final String READ_NOTE = "ReadNote";
        public static final String BOOK_WORD = "BookWord";
        public static final String BOOK_WORD_DETAIL = "BookWordDetail";
        public static final String READING_CHART = "ReadingChart";
    }
}
