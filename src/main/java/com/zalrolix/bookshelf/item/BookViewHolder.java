/*
 * Binds one Book to a row: its cover, a download-progress wheel and five stage badges. The numeric
 * book.status decides which download views show and what a tap or long press does. bind must run
 * first, because every other method reads the book field it sets. After that, the adapter sends
 * partial updates through onStatusChanged, onDownloadProgress and onMarkerChanged, each of which
 * acts only when the event's id matches the bound book.
 */
package com.zalrolix.bookshelf.item;

import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.taldaro.kit.network.NetworkUtils;
import com.taldaro.event.EventBus;
import com.taldaro.event.download.DownloadEvent;
import com.taldaro.event.download.state.DownloadProgressEvent;
import com.taldaro.event.download.state.DownloadStatusEvent;
import com.taldaro.zalrolix.R;
import com.taldaro.wrapper.Baskia;
import com.zalrolix.ActivityLauncher;
import com.zalrolix.api.auth.GamePrefs;
import com.zalrolix.bookshelf.BookshelfActivity;
import com.zalrolix.bookshelf.BookshelfPrefs;
import com.zalrolix.bookshelf.adapter.BookshelfAdapter;
import com.zalrolix.payload.BookModels;
import com.zalrolix.util2.BookCompletion;
import com.zalrolix.util2.ClientUtils;
import com.zalrolix.rest.response.dao.Book;
import com.zalrolix.rest.response.dao.User;
import com.zalrolix.util.DeleteBookDialog;
import com.zalrolix.view.ProgressWheel;

import java.io.File;

public class BookViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
        View.OnLongClickListener {
    protected Context context;
    protected String parentName;

    protected View bookItem;
    protected ImageView cover;
    private View downloadWrapper;
    private ProgressWheel downloadProgress;
    private ImageView downloadIcon;
    private ImageView downloadCloud;
    protected ImageView completeBadge;

    private ImageView warmUpBadge;
    private ImageView listenUpBadge;
    private ImageView readingBadge;
    private ImageView speakUpBadge;
    private ImageView wrapUpBadge;

    protected Book book;
    protected boolean dimmed;

    public BookViewHolder(Context aContext, View aItemView) {
        super(aItemView);

        // Default screen name passed to the stage chooser in openBook; setParentName replaces it.
        parentName = BookshelfActivity.class.getName();

        context = aContext;

        bookItem = aItemView.findViewById(R.id.bookshelf_book_item);
        cover = aItemView.findViewById(R.id.iv_book_cover);
        downloadWrapper = aItemView.findViewById(R.id.bookshelf_download_wrapper);
        downloadProgress = aItemView.findViewById(R.id.bookshelf_download_progress);
        downloadIcon = aItemView.findViewById(R.id.bookshelf_download_icon);
        downloadCloud = aItemView.findViewById(R.id.bookshelf_download_cloud);
        completeBadge = aItemView.findViewById(R.id.iv_mdr_complete_badge);

        warmUpBadge = aItemView.findViewById(R.id.mdr_warm_up);
        listenUpBadge = aItemView.findViewById(R.id.mdr_listen_up);
        readingBadge = aItemView.findViewById(R.id.mdr_reading);
        speakUpBadge = aItemView.findViewById(R.id.mdr_speak_up);
        wrapUpBadge = aItemView.findViewById(R.id.mdr_wrap_up);

        dimmed = false;

        ClientUtils.applyLocale(aContext);
    }

    /**
     * The five badges follow stage flags s1c to s5c. Warm-up and wrap-up are enabled only when
     * both game zip URLs are present and mdr_support is 1, listen-up and speak-up need only
     * mdr_support, and reading is always enabled. For example, with mdr_support 1 and an empty
     * prev_game_zip_url, warm-up and wrap-up get the disabled background.
     */
    private void bindMdrBadges() {
        warmUpBadge.setSelected((book.s1c == 1));
        listenUpBadge.setSelected((book.s2c == 1));
        readingBadge.setSelected((book.s3c == 1));
        speakUpBadge.setSelected((book.s4c == 1));
        wrapUpBadge.setSelected((book.s5c == 1));

        completeBadge.setVisibility(BookCompletion.isBookComplete(book) ? View.VISIBLE : View.GONE);

        boolean bWarmUpGames = false;

        if (!TextUtils.isEmpty(book.prev_game_zip_url) && !TextUtils.isEmpty(book.rev_game_zip_url)) {
            bWarmUpGames = true;
        }

        setBadgeBackground(warmUpBadge, book.s1c == 1, bWarmUpGames && book.mdr_support == 1, book.expired);
        setBadgeBackground(listenUpBadge, book.s2c == 1, book.mdr_support == 1, book.expired);
        setBadgeBackground(readingBadge, book.s3c == 1, true, book.expired);
        setBadgeBackground(speakUpBadge, book.s4c == 1, book.mdr_support == 1, book.expired);
        setBadgeBackground(wrapUpBadge, book.s5c == 1, bWarmUpGames && book.mdr_support == 1, book.expired);
    }

    /**
     * A disabled badge gets the disabled color whatever its state. Expiry changes the color only
     * for a selected badge, and an expired badge that is not selected keeps the plain color.
     */
    private void setBadgeBackground(View aView, boolean isSelected, boolean isEnabled, boolean expired) {
        if (isEnabled) {
            if (expired && isSelected) {
                aView.setBackgroundColor(context.getResources().getColor(R.color.bookshelf_mdr_expired_bg));
            } else if (isSelected) {
                aView.setBackgroundColor(context.getResources().getColor(R.color.bookshelf_mdr_selected_bg));
            } else {
                aView.setBackgroundColor(context.getResources().getColor(R.color.bookshelf_mdr_bg));
            }
        } else {
            aView.setBackgroundColor(context.getResources().getColor(R.color.bookshelf_mdr_disabled_bg));
        }
    }

    /**
     * Ignores events whose id differs from the bound book, so a payload reaching a holder that now
     * shows another book changes nothing.
     */
    public void onDownloadProgress(DownloadProgressEvent aEvent) {
        if (book.bid.equals(aEvent.bookId)) {
            book.downloaded = aEvent.downloaded;
            updateDownloaded(book.downloaded);
        }
    }

    public void onStatusChanged(DownloadStatusEvent aEvent) {
        if (book.bid.equals(aEvent.bookId)) {
            book.status = aEvent.status;

            // Reloads the cover once the status becomes 4, because loadCover prefers the local
            // thumbnail, which may exist only from that point.
            if (book.status == 4) {
                loadCover();
            }

            updateStatusViews();
        }
    }

    public void onMarkerChanged(BookshelfAdapter.MarkerUpdate aUpdate) {
        if (book.bid.equals(aUpdate.bookId)) {
            switch (aUpdate.marker) {
                case 1:
                    book.s1c = 1;
                    break;
                case 2:
                    book.s2c = 1;
                    break;
                case 3:
                    book.s3c = 1;
                    break;
                case 4:
                    book.s4c = 1;
                    break;
                case 5:
                    book.s5c = 1;
                    break;
            }

            bindMdrBadges();
        }
    }

    public void bind(Book aBook, boolean aLocked) {
        book = aBook;

        // a locked book is shown with the expired status (11)
        book.status = aLocked ? 11 : book.status;

        itemView.setOnClickListener(this);
        itemView.setOnLongClickListener(this);

        bindMdrBadges();
        updateStatusViews();
        updateDownloaded(aBook.downloaded);
        loadCover();

        // Dimming changes only when the lock flag differs from the holder's current state. For
        // example, a dimmed holder rebound with an unlocked book is re-enabled, while a rebind
        // with an unchanged flag leaves the views as they are.
        if (aLocked != dimmed) {
            boolean dim = (aLocked || aBook.expired);

            if (dim) {
                disableItem();
            } else {
                enableItem();
            }
        }
    }

    private void updateDownloaded(long aDownloaded) {
        book.downloaded = aDownloaded;

        downloadProgress.setProgress(getDownloadAngle());
    }

    /**
     * Status codes not listed here leave the download views as a previous bind set them.
     */
    private void updateStatusViews() {
        switch (book.status) {
            case 1:
            case 3:
                downloadWrapper.setVisibility(View.VISIBLE);
                downloadCloud.setVisibility(View.VISIBLE);
                downloadProgress.setSecondaryProgress(0);
                downloadProgress.setProgress(getDownloadAngle());
                downloadIcon.setImageResource(R.drawable.ic_download_inprogress);
                break;
            case 2:
                downloadWrapper.setVisibility(View.VISIBLE);
                downloadCloud.setVisibility(View.VISIBLE);
                downloadProgress.setProgress(0);
                downloadProgress.setSecondaryProgress(getDownloadAngle());
                downloadIcon.setImageResource(R.drawable.ic_download_pending);
                break;
            case 5:
            case 6:
                downloadWrapper.setVisibility(View.VISIBLE);
                downloadCloud.setVisibility(View.VISIBLE);
                // Statuses 5 and 6 stop the wheel and show the progress reached so far as the
                // secondary arc, with a stop icon for 6 and a retry icon for 5.
                downloadProgress.stopSpinning();
                downloadProgress.setProgress(0);
                downloadProgress.setSecondaryProgress(getDownloadAngle());
                downloadIcon.setImageResource((book.status == 6) ?
                        R.drawable.ic_download_stop : R.drawable.ic_download_retry);
                break;
            case 4:
                downloadProgress.stopSpinning();
                downloadWrapper.setVisibility(View.GONE);
                downloadCloud.setVisibility(View.GONE);
                break;
            case 7:
                downloadCloud.setVisibility(View.VISIBLE);
                downloadWrapper.setVisibility(View.GONE);
                break;
            case 9:
            case 10:
                downloadWrapper.setVisibility(View.VISIBLE);
                downloadCloud.setVisibility(View.VISIBLE);
                downloadProgress.setProgress(0);
                downloadProgress.startSpinning();
                downloadIcon.setImageResource(R.drawable.ic_download_unzip);
                break;
            case 11:
                downloadWrapper.setVisibility(View.GONE);
                downloadCloud.setVisibility(View.GONE);
                break;
        }
    }

    private void loadCover() {
        // Uses the downloaded thumbnail when it exists and is not empty, and otherwise loads
        // cover_img from the network. Both use the default thumbnail as the placeholder.
        File thumbnailFile = new File(book.getBaseDir() + "/thumbnail/t_0001.ipf");
        if (thumbnailFile.exists() && thumbnailFile.length() > 0) {
            Baskia.loadFromFile(context, cover,
                    new File(book.getBaseDir() + "/thumbnail/t_0001.ipf"),
                    R.drawable.thumbnail_default);
        } else {
            Baskia.loadFromUrl(context, cover, book.cover_img, R.drawable.thumbnail_default);
        }
    }

    private void disableItem() {
        cover.setAlpha(0.3f);
        warmUpBadge.setEnabled(false);
        listenUpBadge.setEnabled(false);
        readingBadge.setEnabled(false);
        speakUpBadge.setEnabled(false);
        wrapUpBadge.setEnabled(false);

        dimmed = true;
    }

    private void enableItem() {
        // Clears any color filter as well as restoring alpha, while disableItem only lowers alpha
        // to 0.3.
        cover.setColorFilter(null);
        cover.setAlpha(1.0f);
        warmUpBadge.setEnabled(true);
        listenUpBadge.setEnabled(true);
        readingBadge.setEnabled(true);
        speakUpBadge.setEnabled(true);
        wrapUpBadge.setEnabled(true);

        dimmed = false;
    }

    // download progress expressed in degrees of the progress wheel (0 to 360)
    private int getDownloadAngle() {
        // Multiplies before dividing so that small fractions are not truncated: 50 of 200 bytes
        // gives 50*360/200 = 90. Returns 0 when the total size is unknown (0 or less).
        if (book.totalSize > 0) return (int) (book.downloaded * 360 / book.totalSize);

        return 0;
    }

    /**
     * Option 0 downloads the book, option 1 asks to download its series (code 0 of
     * handleBookAction). The dialog is dismissed for every option.
     */
    private void onDownloadOptionClicked(DialogInterface aDialog, int aOption) {
        switch (aOption) {
            case 0:
                BookshelfPrefs.downloadBook(context, book, true);
                break;
            case 1:
                EventBus.post(new BookModels.BookPosition(book, 0));
                break;
        }

        aDialog.dismiss();
    }

    /**
     * Only option 0, which opens the delete dialog for this book alone, does anything. Every
     * option closes the dialog.
     */
    private void onRedownloadOptionClicked(DialogInterface aDialog, int aOption) {
        switch (aOption) {
            case 0:
                new DeleteBookDialog(context, book, false).show();
                break;
        }

        aDialog.dismiss();
    }

    /**
     * Option 0 deletes the book, option 2 its series. Option 1 refreshes its games, but only when
     * online; offline it shows a toast instead.
     */
    private void onDeleteOptionClicked(DialogInterface aDialog, int aOption) {

        switch (aOption) {
            case 0:
                (new DeleteBookDialog(context, book, false)).show();
                break;
            case 1:
                if (NetworkUtils.isConnected(context)) {
                    GamePrefs.fetchUpToDateGames(book.bid, true, false);
                } else {
                    Toast.makeText(context,
                            R.string.offline_game_update_require_network,
                            Toast.LENGTH_LONG).show();
                }
                break;
            case 2:
                new DeleteBookDialog(context, book, true).show();
                break;
        }

        aDialog.dismiss();
    }

    private void openBook() {
        // Only books of type 0 open the stage chooser, so a tap on other types does nothing.
        if (book.type == 0) {
            ActivityLauncher.openStageChooser(context, book, parentName);
        }
    }

    @Override
    public void onClick(View v) {
        Log.e("BookItem", "onClick status : " + book.status);

        // Status 9 and any status not listed here ignore taps.
        switch (book.status) {
            case 1:
            case 3:
                // Before cancelling, the downloaded size is estimated from the wheel angle, and
                // that angle is moved to the secondary arc. With totalSize 1000 and angle 90,
                // downloaded becomes 250.
                int angle = downloadProgress.getProgress();
                book.downloaded = (book.totalSize * angle / 360);
                downloadProgress.setSecondaryProgress(angle);
                EventBus.post(new DownloadEvent.Cancel(book.bid));
                break;
            case 2:
                EventBus.post(new DownloadEvent.Cancel(book.bid));
                break;
            case 5:
            case 6:
            case 10:
                BookshelfPrefs.downloadBook(context, book, false);
                break;
            case 7:
                BookshelfPrefs.downloadBook(context, book, true);
                break;
            case 4:
                openBook();
                break;
            case 11:
                // Package users are sent to the package screen, and others get an expiry toast.
                if (ClientUtils.isPackageUser(User.get(context))) {
                    ActivityLauncher.openPackageAlarm(context);
                } else {
                    Toast.makeText(context, R.string.alert_book_expired, Toast.LENGTH_LONG).show();
                }
                break;
        }
    }

    @Override
    public boolean onLongClick(final View v) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        Log.e("BookItem", "onLongClick status : " + book.status);

        // Returning true consumes the long press so that no tap follows. Statuses other than 4, 5,
        // 6 and 7 return false and show no dialog.
        switch (book.status) {
            case 4:
                alertDialog.setItems(
                        context.getResources().getStringArray(R.array.book_delete_options),
                        (dialog, which) -> onDeleteOptionClicked(dialog, which)
                );
                alertDialog.show();
                return true;

            case 5:
            case 6:
                alertDialog.setItems(
                        context.getResources().getStringArray(R.array.book_redownload_options),
                        (dialog, which) -> onRedownloadOptionClicked(dialog, which)
                );
                alertDialog.show();
                return true;

            case 7:
                alertDialog.setItems(
                        context.getResources().getStringArray(R.array.book_download_options),
                        (dialog, which) -> onDownloadOptionClicked(dialog, which)
                );
                alertDialog.show();
                return true;
        }
        return false;
    }

    public void setParentName(String aParentName) {
        parentName = aParentName;
    }
}
