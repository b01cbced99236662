package net.mivorio.dev594165.app805177;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Makes a track the default ringtone, notification or alarm sound: the track (an asset under the
 * audio folder, a downloaded copy, or the URL's bytes) is copied to the shared folder for that
 * kind of sound, added to MediaStore flagged as that kind, and set with RingtoneManager. The
 * result goes out as the local broadcast RINGTONE_SET, or ERROR with the reason.
 */
public class SetRingtoneService extends IntentService
{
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
      int type = intent.getIntExtra(PREFIX + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE);
      File file = copy(item, intent.getStringExtra(PREFIX + "AUDIO_FOLDER"), type);

      RingtoneManager.setActualDefaultRingtoneUri(this, type, insert(item, file, type));

      result = new Intent(PREFIX + "RINGTONE_SET");
    }
    catch (IOException | RuntimeException e)
    {
      result = new Intent(PREFIX + "ERROR").putExtra("net.mivorio.dev594165.app805177.extra.ERROR_MESSAGE",
          String.valueOf(e.getMessage()));
    }

    result.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(this).sendBroadcast(result);
  }

  /** Copies the track into the shared folder for the sound type; no partial file is left behind. */
  private File copy(AudioItem item, String audioFolder, int type) throws IOException
  {
    String folder = type == RingtoneManager.TYPE_NOTIFICATION ? Environment.DIRECTORY_NOTIFICATIONS
        : type == RingtoneManager.TYPE_ALARM ? Environment.DIRECTORY_ALARMS : Environment.DIRECTORY_RINGTONES;
    File dir = Environment.getExternalStoragePublicDirectory(folder);

    if (!dir.isDirectory() && !dir.mkdirs())
    {
      throw new IOException("Cannot create " + dir);
    }

    String name = Uri.parse(item.uri).getLastPathSegment();
    File file = new File(dir, name != null ? name : item.title);

    try (InputStream in = open(item, audioFolder); OutputStream out = new FileOutputStream(file))
    {
      byte[] buffer = new byte[8192];

      for (int count; (count = in.read(buffer)) != -1; )
      {
        out.write(buffer, 0, count);
      }
    }
    catch (IOException e)
    {
      file.delete();

      throw e;
    }

    return file;
  }

  private InputStream open(AudioItem item, String audioFolder) throws IOException
  {
    if (item.isAsset())
    {
      return getAssets().open(audioFolder + "/" + item.uri);
    }

    AudioCacheMap cache = AudioCacheService.getCache("audio_cache.dat");
    String cachedPath = cache != null && cache.isInCache(item.uri) ? cache.getFilePath(item.uri) : null;

    if (cachedPath != null && new File(cachedPath).isFile())
    {
      return new FileInputStream(cachedPath);
    }

    return new URL(item.uri).openStream();
  }

  /** Adds the file to MediaStore as that kind of sound, replacing an earlier entry for it. */
  private Uri insert(AudioItem item, File file, int type) throws IOException
  {
    String path = file.getAbsolutePath();
    String mimeType = URLConnection.guessContentTypeFromName(file.getName());
    ContentValues values = new ContentValues();

    values.put(MediaStore.MediaColumns.DATA, path);
    values.put(MediaStore.MediaColumns.TITLE, item.title);
    values.put(MediaStore.MediaColumns.MIME_TYPE, mimeType != null ? mimeType : "audio/*");
    values.put(MediaStore.Audio.Media.IS_RINGTONE, type == RingtoneManager.TYPE_RINGTONE);
    values.put(MediaStore.Audio.Media.IS_NOTIFICATION, type == RingtoneManager.TYPE_NOTIFICATION);
    values.put(MediaStore.Audio.Media.IS_ALARM, type == RingtoneManager.TYPE_ALARM);
    values.put(MediaStore.Audio.Media.IS_MUSIC, false);

    Uri table = MediaStore.Audio.Media.getContentUriForPath(path);

    getContentResolver().delete(table, MediaStore.MediaColumns.DATA + "=?", new String[] {path});

    Uri uri = getContentResolver().insert(table, values);

    if (uri == null)
    {
      throw new IOException("MediaStore did not add " + path);
    }

    return uri;
  }
}
