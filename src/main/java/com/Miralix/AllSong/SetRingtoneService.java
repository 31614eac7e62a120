/*
 * Runs as an IntentService. Each request intent carries the track, its asset folder and a sound
 * type, and onHandleIntent hands them to setSound. setSound picks the public folder and
 * media-store flag for the type, makes a media-store row, streams the track's bytes into that row
 * and then points the system default of the type at it. Every failure ends in the same ERROR
 * broadcast, whether setSound returns false or throws, so listeners learn the outcome but not its
 * cause. Requests run one after another on the single worker thread, so two copies never overlap.
 */
package com.Miralix.AllSong;

import android.app.IntentService;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Locale;

/**
 * Sets a track as the device's default ringtone, notification or alarm sound. The track (a
 * bundled asset or a local file) is copied into the matching public folder on external storage,
 * registered with the media store as that kind of sound and made the default through
 * RingtoneManager. The outcome is broadcast locally as RINGTONE_SET or ERROR.
 */
public class SetRingtoneService extends IntentService {
    /** Extra: the AudioItem (Parcelable) to use. */
    private static final String AUDIO_ITEM = "com.Miralix.AllSong.SetRingtoneService.AUDIO_ITEM";
    /** Extra: the playlist's asset folder (String) that holds bundled tracks. */
    private static final String AUDIO_FOLDER = "com.Miralix.AllSong.SetRingtoneService.AUDIO_FOLDER";
    /** Extra: the sound type (int), RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM. */
    private static final String RINGTONE_TYPE = "com.Miralix.AllSong.SetRingtoneService.RINGTONE_TYPE";
    /** Local broadcast: the track is now the default sound of its type. */
    private static final String RINGTONE_SET = "com.Miralix.AllSong.SetRingtoneService.RINGTONE_SET";
    /** Local broadcast: the track could not be set. */
    private static final String ERROR = "com.Miralix.AllSong.SetRingtoneService.ERROR";

    /** Names the worker thread. */
    public SetRingtoneService() {
        super("SetRingtoneService");
    }

    /**
     * Copies the track, registers it with the media store and sets it as the default sound of
     * the requested type. Runs on the service's worker thread, one request at a time.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        AudioItem item = intent.getParcelableExtra(AUDIO_ITEM);
        String folder = intent.getStringExtra(AUDIO_FOLDER);
        // A request without the type extra sets the ringtone.
        int type = intent.getIntExtra(RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE);
        boolean done;
        try {
            // RuntimeException is caught as well. A request without the track extra (item null,
            // failing at item.uri) or with a bad path still answers ERROR instead of throwing out
            // of the worker thread.
            done = setSound(item, folder, type);
        } catch (IOException | RuntimeException e) {
            done = false;
        }
        // Exactly one broadcast answers each request. It carries no extras, so a receiver cannot
        // tell which track it is about.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(done ? RINGTONE_SET : ERROR));
    }

    /**
     * Does the work for one track.
     * @param item The track.
     * @param folder The asset folder of bundled tracks.
     * @param type RingtoneManager.TYPE_RINGTONE, TYPE_NOTIFICATION or TYPE_ALARM.
     * @return True when the track is now the default sound of the type.
     */
    private boolean setSound(AudioItem item, String folder, int type) throws IOException {
        String directory;
        String flagColumn;
        // Any type other than notification or alarm takes the ringtone folder and flag, including
        // an unknown number.
        if (type == RingtoneManager.TYPE_NOTIFICATION) {
            directory = Environment.DIRECTORY_NOTIFICATIONS;
            flagColumn = MediaStore.Audio.Media.IS_NOTIFICATION;
        } else if (type == RingtoneManager.TYPE_ALARM) {
            directory = Environment.DIRECTORY_ALARMS;
            flagColumn = MediaStore.Audio.Media.IS_ALARM;
        } else {
            directory = Environment.DIRECTORY_RINGTONES;
            flagColumn = MediaStore.Audio.Media.IS_RINGTONE;
        }
        ContentResolver resolver = getContentResolver();
        Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
        Uri source = Uri.parse(item.uri);
        // The last segment of the item's URI names the copy, and its extension chooses the MIME
        // type.
        String name = source.getLastPathSegment();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.TITLE, item.title);
        // The extension is the text after the last dot, lower-cased: for Song.OGG it is ogg. A
        // name with no dot gives lastIndexOf -1, so substring(0) looks up the whole name.
        values.put(MediaStore.MediaColumns.MIME_TYPE, MimeTypeMap.getSingleton().getMimeTypeFromExtension(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.US)));
        // The flag column set to true marks the new row as a sound of the requested kind.
        values.put(flagColumn, true);
        if (Build.VERSION.SDK_INT >= 29) {
            // From API 29 the media store makes the file itself, in the public folder named by
            // RELATIVE_PATH.
            values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, directory);
        } else {
            File dir = Environment.getExternalStoragePublicDirectory(directory);
            // When the folder is missing and cannot be made, nothing is inserted or written, and
            // the request answers ERROR.
            if (!dir.isDirectory() && !dir.mkdirs()) return false;
            String path = new File(dir, name).getAbsolutePath();
            // A row left by an earlier copy to the same path is removed first (this also removes
            // the old file), so that the media store holds one row for the new copy.
            resolver.delete(contentUri, MediaStore.MediaColumns.DATA + "=?", new String[] { path });
            values.put(MediaStore.MediaColumns.DATA, path);
        }
        // The returned row URI is both where the bytes are written and the value later given to
        // RingtoneManager. A null insert ends the request as a failure.
        Uri uri = resolver.insert(contentUri, values);
        if (uri == null) return false;

        // Bundled tracks are opened from the assets as folder, a slash, then the item's uri. Other
        // tracks are read from the path of the parsed URI.
        InputStream in = item.isAsset() ? getAssets().open(folder + "/" + item.uri) : new FileInputStream(source.getPath());
        try {
            OutputStream out = resolver.openOutputStream(uri);
            try {
                byte[] buffer = new byte[8192];
                int count;
                // read returns -1 at the end of the input, which ends the copy. The nested finally
                // blocks close the output before the input, on success and on an exception alike.
                while ((count = in.read(buffer)) > 0) {
                    out.write(buffer, 0, count);
                }
            } finally {
                out.close();
            }
        } finally {
            in.close();
        }

        // The default changes only after the whole copy has been written and both streams closed,
        // so it is never pointed at a half-written row.
        RingtoneManager.setActualDefaultRingtoneUri(this, type, uri);
        return true;
    }
}
