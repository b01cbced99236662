/*
 * Runs on the IntentService worker thread, one intent at a time. onHandleIntent reads the item,
 * folder and type extras. store then calls open for the bytes and writes them into a new
 * MediaStore entry, and that entry's content Uri becomes the new default. Any IOException or
 * RuntimeException along the way is turned into the ERROR broadcast instead.
 */
package net.mivorio.dev594165.app805177;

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

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track (an asset under the
 * audio folder, a downloaded copy, or the URL's bytes) is added to MediaStore flagged as that kind
 * of sound and copied to the shared folder for it, then set with RingtoneManager. The
 * result goes out as the local broadcast RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService
{
  /**
   * Prefixes every extra and action name, so senders and receivers must build exactly the same
   * strings.
   */
  private static final String PREFIX = "net.mivorio.dev594165.app805177.SetRingtoneService.";

  public SetRingtoneService()
  {
    super("SetRingtoneService");
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    Intent result;

    try
    {
      AudioItem item = intent.getParcelableExtra(PREFIX + "AUDIO_ITEM");
      // A missing type falls back to TYPE_RINGTONE. The same type chooses the folder, the
      // MediaStore flags and which default is replaced.
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);

      // The default is set only after store has returned a Uri, so a failed copy leaves the old
      // default in place.
      RingtoneManager.setActualDefaultRingtoneUri(this, type, store(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type));

      result = new Intent(PREFIX + "RINGTONE_SET");
    }
    catch (IOException | RuntimeException e)
    {
      // String.valueOf turns a null message into the text "null", so the error extra is always
      // present.
      result = new Intent(PREFIX + "ERROR").putExtra("net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE",
          String.valueOf(e.getMessage()));
    }

    // Every category on the intent must appear in a receiver's filter, so listening filters need
    // CATEGORY_DEFAULT as well as the action.
    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /**
   * Adds the track to MediaStore, flagged as the sound type, in the shared folder for that type
   * (from Android 10 by its relative path, before that by the file's path), then copies the bytes
   * into it. A track that cannot be read adds nothing; a copy that fails removes the entry again.
   */
  private Uri store(AudioItem item, String audioFolder, int type) throws IOException
  {
    // Any type other than notification or alarm, including an unknown int, goes to the ringtones
    // folder.
    String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    // The file name is the URI's last segment; for example, "songs/bell.mp3" gives "bell.mp3". Its
    // extension drives the MIME guess on the next line.
    String name = Uri.parse(item.uri).getLastPathSegment();
    // guessContentTypeFromName returns null for an unknown extension, and MIME_TYPE is then left
    // out of the values.
    String mimeType = URLConnection.guessContentTypeFromName(name);
    ContentValues values = new ContentValues();

    values.put(MediaStore.MediaColumns.DISPLAY_NAME, name);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    // For the three known types exactly one of the IS_ flags is true; an unknown type sets none of
    // them.
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

    if (mimeType != null)
    {
      values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType);
    }

    // From Android 10 MediaStore places the file by RELATIVE_PATH. Earlier versions need the
    // absolute DATA path, so the public folder is created first.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
    {
      values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
    }
    else
    {
      File dir = Environment.getExternalStoragePublicDirectory(folder);

      dir.mkdirs();
      values.put(MediaStore.MediaColumns.DATA, new File(dir, name).getAbsolutePath());
    }

    ContentResolver resolver = getContentResolver();

    // Opening the source before insert means an unopenable track throws before any row exists.
    // try-with-resources closes the source on every path.
    try (InputStream in = open(item, audioFolder))
    {
      Uri uri = resolver.insert(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, values);

      if (uri == null)
      {
        throw new IOException("MediaStore did not add " + name);
      }

      try (OutputStream out = resolver.openOutputStream(uri))
      {
        byte[] buffer = new byte[8192];

        // Copies in 8 KB chunks until read returns -1; for example, a 20,000-byte file takes reads
        // of 8192, 8192 and 3616 bytes.
        for (int count; (count = in.read(buffer)) != -1; )
        {
          out.write(buffer, 0, count);
        }
      }
      catch (IOException | RuntimeException e)
      {
        // Deletes the half-written row before rethrowing, so no partial file stays in MediaStore;
        // the same exception then reaches onHandleIntent.
        resolver.delete(uri, null, null);

        throw e;
      }

      return uri;
    }
  }

  /**
   * Picks the byte source in order: a bundled asset under audioFolder, then a local path from
   * AudioService.getCachedPath, then the URL itself over the network.
   */
  private InputStream open(AudioItem item, String audioFolder) throws IOException
  {
    if (item.isAsset())
    {
      // An asset uri is relative to the folder; for example, folder "Audio323600" with uri
      // "silence_1.wav" opens "Audio323600/silence_1.wav".
      return getAssets().open(audioFolder + "/" + item.uri);
    }

    String cachedPath = AudioService.getCachedPath(item.uri);

    if (cachedPath != null)
    {
      return new FileInputStream(cachedPath);
    }

    // A uri that is not a URL makes new URL throw MalformedURLException, an IOException, which
    // ends in the ERROR broadcast.
    return new URL(item.uri).openStream();
  }
}
