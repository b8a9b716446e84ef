/*
 * Collects resource ids into nested holder classes by resource kind, so callers reach them as, for
 * example, ResourceIds.LayoutIds.item_word; each field copies the matching field of the R class in
 * this same package, since none is imported.
 */
package com.taldaro.viewer;

/**
 * Resource ids of the reader's word screens and reading dialogs.
 */
public final class ResourceIds {

    private ResourceIds() {
    }

    /**
     * An enter and exit animation pair, both under the word_close_ prefix.
     */
    public static final class AnimIds {
        public static final int word_close_enter = R.anim.word_close_enter;
        public static final int word_close_exit = R.anim.word_close_exit;
    }

    public static final class DimenIds {
        public static final int word_detail_min_height = R.dimen.word_detail_min_height;
    }

    /**
     * Two font ids, a default one and an English one.
     */
    public static final class FontIds {
        public static final int font_default = R.font.font_default;
        public static final int font_english = R.font.font_english;
    }

    /**
     * Two fields point at layouts with other names: activity_word_detail holds
     * R.layout.viewer_word_detail, and word_searcher holds R.layout.viewer_word_searcher.
     */
    public static final class LayoutIds {
        public static final int activity_word = R.layout.activity_word;
        public static final int activity_word_detail = R.layout.viewer_word_detail;
        public static final int item_word = R.layout.item_word;
        public static final int item_word_empty = R.layout.item_word_empty;
        public static final int item_word_sentence = R.layout.item_word_sentence;
        public static final int item_word_sentence_word = R.layout.item_word_sentence_word;
        public static final int word_searcher = R.layout.viewer_word_searcher;
    }

    /**
     * String ids grouped by prefix: four subscribe_ entries, five upgrade_ entries with
     * upgrade_message_blind beside upgrade_message, then confirm and the word_ and sentence_
     * entries.
     */
    public static final class StringIds {
        public static final int subscribe_title = R.string.subscribe_title;
        public static final int subscribe_message = R.string.subscribe_message;
        public static final int subscribe_action = R.string.subscribe_action;
        public static final int subscribe_dismiss = R.string.subscribe_dismiss;
        public static final int upgrade_title = R.string.upgrade_title;
        public static final int upgrade_message = R.string.upgrade_message;
        public static final int upgrade_message_blind = R.string.upgrade_message_blind;
        public static final int upgrade_action = R.string.upgrade_action;
        public static final int upgrade_dismiss = R.string.upgrade_dismiss;
        public static final int confirm = R.string.confirm;
        public static final int word_action_english = R.string.word_action_english;
        public static final int word_action_default = R.string.word_action_default;
        public static final int word_delete_message = R.string.word_delete_message;
        public static final int word_delete_confirm = R.string.word_delete_confirm;
        public static final int word_delete_cancel = R.string.word_delete_cancel;
        public static final int word_deleted = R.string.word_deleted;
        public static final int word_not_found = R.string.word_not_found;
        public static final int sentence_source_format = R.string.sentence_source_format;
    }

    /**
     * View ids grouped by prefix: word_detail_, word_search_ and sentence_, a few plain word_
     * ones, and dialog_notice.
     */
    public static final class ViewIds {
        public static final int dialog_notice = R.id.dialog_notice;
        public static final int sentence_source = R.id.sentence_source;
        public static final int sentence_text = R.id.sentence_text;
        public static final int sentence_word = R.id.sentence_word;
        public static final int word_action = R.id.word_action;
        public static final int word_detail_add = R.id.word_detail_add;
        public static final int word_detail_add_group = R.id.word_detail_add_group;
        public static final int word_detail_close = R.id.word_detail_close;
        public static final int word_detail_container = R.id.word_detail_container;
        public static final int word_detail_delete = R.id.word_detail_delete;
        public static final int word_detail_dictionary_tab = R.id.word_detail_dictionary_tab;
        public static final int word_detail_dim = R.id.word_detail_dim;
        public static final int word_detail_entries = R.id.word_detail_entries;
        public static final int word_detail_memory = R.id.word_detail_memory;
        public static final int word_detail_no_sentences = R.id.word_detail_no_sentences;
        public static final int word_detail_saved_group = R.id.word_detail_saved_group;
        public static final int word_detail_sentence_tab = R.id.word_detail_sentence_tab;
        public static final int word_detail_sentences = R.id.word_detail_sentences;
        public static final int word_dim = R.id.word_dim;
        public static final int word_game = R.id.word_game;
        public static final int word_list = R.id.word_list;
        public static final int word_search_button = R.id.word_search_button;
        public static final int word_search_clear = R.id.word_search_clear;
        public static final int word_search_close = R.id.word_search_close;
        public static final int word_search_input = R.id.word_search_input;
    }
}
