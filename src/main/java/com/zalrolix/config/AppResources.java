/*
 * Gathers the resource ids used by the shared dialogs, the dictionary rows, error messages, server
 * URLs and date texts into nested constant classes. Calling code then reaches all of them through
 * one class. Each constant copies the resource id of the same name when its nested class is first
 * used. The private constructor stops instances, so everything is reached statically.
 */
package com.zalrolix.config;

import com.taldaro.zalrolix.R;

/**
 * Resource ids of the shared dialogs, dictionary rows, messages and server URLs.
 */
public final class AppResources {

    private AppResources() {
    }

    /** String resources: error toasts, server URLs, dialog texts and date formats. */
    public static final class Strings {
        public static final int GONE = R.string.error_gone;
        public static final int PAYMENT_REQUIRED = R.string.error_payment_required;
        public static final int PAYLOAD_TOO_LARGE = R.string.error_payload_too_large;
        public static final int ERROR_450 = R.string.error_450;
        public static final int ERROR_451 = R.string.error_451;
        public static final int ERROR_470 = R.string.error_470;

        /**
         * The server base URLs are kept as string resources, so they are read through a Context at
         * run time rather than fixed in code.
         */
        public static final int cms_url = R.string.cms_url;
        public static final int dictionary_url = R.string.dictionary_url;
        public static final int game_url = R.string.game_url;
        public static final int gate_url = R.string.gate_url;

        /**
         * Texts for the audio and storage prompts.
         */
        public static final int audioDescription = R.string.audio_description;
        public static final int audioAction = R.string.audio_action;
        public static final int audioRuntime = R.string.audio_runtime;
        public static final int storageDescription = R.string.storage_description;
        public static final int storageAction = R.string.storage_action;

        public static final int headerTitle = R.string.header_title;

        /**
         * Date formats and relative-time phrases, from yesterdayAt down to justNow.
         */
        public static final int shortDateFormat = R.string.short_date_format;
        public static final int mediumDateFormat = R.string.medium_date_format;
        public static final int longDateFormat = R.string.long_date_format;
        public static final int yesterdayAt = R.string.yesterday_at;
        public static final int hoursAgo = R.string.hours_ago;
        public static final int hourAgo = R.string.hour_ago;
        public static final int minutesAgo = R.string.minutes_ago;
        public static final int justNow = R.string.just_now;
    }

    /**
     * Font ids. They differ from CommonResourceIds.FontIds, which holds other fonts under the same
     * nested class name.
     */
    public static final class FontIds {
        public static final int primary = R.font.primary;
        public static final int secondary = R.font.secondary;
    }

    /** View ids inside the dialog layouts. */
    public static final class Ids {
        public static final int message = R.id.message;
        public static final int icon = R.id.icon;
        public static final int buttonPrimary = R.id.button_primary;
        public static final int buttonSecondary = R.id.button_secondary;
        public static final int buttonLayout = R.id.button_layout;
        public static final int choiceTitle = R.id.choice_title;
        public static final int choiceMessage = R.id.choice_message;
        public static final int blurredCover = R.id.blurred_cover;
        public static final int actionButtonLayout = R.id.action_button_layout;
        public static final int actionCover = R.id.action_cover;
        public static final int actionDescription = R.id.action_description;
        public static final int actionName = R.id.action_name;
        public static final int actionCaption = R.id.action_caption;
        public static final int actionClose = R.id.action_close;
        public static final int actionCancel = R.id.action_cancel;
        public static final int actionFirst = R.id.action_first;
    }

    /**
     * Layouts of the shared dialogs, whose views are found through the ids in Ids.
     */
    public static final class Layouts {
        public static final int dialogMessage = R.layout.dialog_message;
        public static final int dialogChoice = R.layout.dialog_choice;
        public static final int dialogSimple = R.layout.dialog_simple;
        public static final int dialogText = R.layout.dialog_text;
        public static final int dialogBookAction = R.layout.dialog_book_action;
        public static final int dialogBookActionLarge = R.layout.dialog_book_action_large;
    }

    /**
     * Style used with the book action dialog layouts.
     */
    public static final class Styles {
        public static final int bookActionDialog = R.style.book_action_dialog;
    }

    /** View ids of the dictionary header row. */
    public static final class id {
        /**
         * The lower-case class names id and layout keep these dictionary ids apart from Ids and
         * Layouts above.
         */
        public static final int from = R.id.from;
        public static final int word = R.id.word;
        public static final int pronounce = R.id.pronounce;
    }

    /** Layouts of the dictionary rows. */
    public static final class layout {
        public static final int header = R.layout.header;
        public static final int entry = R.layout.entry;
        public static final int type = R.layout.type;
        public static final int entryName = R.layout.entry_name;
        public static final int example = R.layout.example;
    }
}
