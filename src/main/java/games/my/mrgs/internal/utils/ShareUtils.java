/*
 * Builds an Android share Intent from MRGSShareOptions and finds the authority of the app's own
 * FileProvider that file sharing depends on. getFileProviderAuthority scans the package's declared
 * providers and caches the authority in a static field. CreateShareIntent reads that field
 * directly, so the lookup must already have succeeded before options with files are shared. Text
 * fields and recipients become extras only when present, and files become content URIs given one
 * shared MIME type and a read-permission grant.
 */
package games.my.mrgs.internal.utils;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;
import android.webkit.MimeTypeMap;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.FileProvider;

import games.my.mrgs.MRGSLog;
import games.my.mrgs.MRGSShareOptions;
import games.my.mrgs.utils.MRGSStringUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public final class ShareUtils
{
    private ShareUtils() {}

    /**
     * Set only by getFileProviderAuthority; it stays null until a matching provider is found and
     * is never cleared afterwards.
     */
    private static String fileProviderAuthority;

    @NonNull
    public static Intent CreateShareIntent(@NonNull Context context, @NonNull MRGSShareOptions shareConfig)
    {
        final Intent shareIntent = new Intent();

        // Each text extra is added only when non-empty, so blank fields never reach the receiving
        // app.
        if(MRGSStringUtils.isNotEmpty(shareConfig.getTitle()))
        {
            shareIntent.putExtra(Intent.EXTRA_TITLE, shareConfig.getTitle());
        }

        if(MRGSStringUtils.isNotEmpty(shareConfig.getSubject()))
        {
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, shareConfig.getSubject());
        }

        if(MRGSStringUtils.isNotEmpty(shareConfig.getText()))
        {
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareConfig.getText());
        }

        // Recipients are passed as a String array, the form that EXTRA_EMAIL expects.
        if(shareConfig.getEmailRecipients().size() > 0)
        {
            String[] recipients = new String[shareConfig.getEmailRecipients().size()];
            shareConfig.getEmailRecipients().toArray(recipients);
            shareIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }

        final List<String> files = shareConfig.getFiles();
        if(!files.isEmpty())
        {
            final ArrayList<Uri> uris = new ArrayList<>();
            for(String file : files)
            {
                // Each path becomes a content URI under the cached authority; getUriForFile throws
                // IllegalArgumentException for a file outside the provider's configured paths, and
                // nothing here catches it.
                final Uri uri = FileProvider.getUriForFile(context, fileProviderAuthority, new File(file));
                uris.add(uri);
            }

            // A single file uses ACTION_SEND with one EXTRA_STREAM URI, while two or more use
            // ACTION_SEND_MULTIPLE with a URI list, because receivers read this extra as a
            // different type for each action.
            if(uris.size() == 1)
            {
                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, uris.get(0));
            }
            else
            {
                shareIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
                shareIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
            }

            // One type is chosen for the whole batch, taken from the first file whose extension
            // maps to a known type.
            final String type = calculateMimeType(uris);
            shareIntent.setType(type);
            // Lets the receiving app read the content URIs without holding any provider permission
            // of its own.
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        else
        {
            // Without files, the share is sent as plain text.
            shareIntent.setAction(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
        }

        return shareIntent;
    }

    @NonNull
    private static String calculateMimeType(@NonNull List<Uri> files)
    {
        String mimeType = null;
        for(Uri file : files)
        {
            // The extension is taken from the URI string, so a URI ending in photo.png gives png
            // and then image/png; URIs without an extension are skipped.
            String fileExtension = MimeTypeMap.getFileExtensionFromUrl(file.toString());
            if(MRGSStringUtils.isEmpty(fileExtension))
            {
                continue;
            }

            mimeType = MimeTypeMap.getSingleton().getMimeTypeFromExtension(fileExtension);
            // Stops at the first type that resolves and ignores later files, so a png followed by
            // a pdf is shared as image/png.
            if(MRGSStringUtils.isNotEmpty(mimeType))
            {
                break;
            }
        }

        if(!MRGSStringUtils.isNotEmpty(mimeType))
        {
            // Falls back to the wildcard type when no file has an extension with a known type.
            mimeType = "*/*";
        }

        return mimeType;
    }

    @Nullable
    public static String getFileProviderAuthority(@NonNull Context context)
    {
        // The cache is filled only on success, so a failed lookup is retried on the next call.
        if(fileProviderAuthority == null)
        {
            try
            {
                final String packageName = context.getPackageName();
                // GET_PROVIDERS is required for packageInfo.providers to be filled in.
                final PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, PackageManager.GET_PROVIDERS);

                final ProviderInfo[] providerInfos = packageInfo.providers;
                if(providerInfos == null)
                {
                    MRGSLog.d("MRGSApplication#getFileProviderAuthority failed, cause: there are no providers.");
                    return null;
                }

                for(ProviderInfo providerInfo : providerInfos)
                {
                    // Matches only the androidx FileProvider class itself, declared by this
                    // package with a non-empty authority; a provider declared under a subclass
                    // name does not match.
                    if(providerInfo.name != null && providerInfo.packageName != null &&
                        providerInfo.name.equals(FileProvider.class.getName()) &&
                        providerInfo.packageName.equals(context.getPackageName()) && MRGSStringUtils.isNotEmpty(providerInfo.authority))
                    {
                        fileProviderAuthority = providerInfo.authority;
                        MRGSLog.d("MRGSApplication#getFileProviderAuthority FileProvider was found: " + fileProviderAuthority);
                        break;
                    }
                }
            }
            catch(Exception exception)
            {
                MRGSLog.d("MRGSApplication#getFileProviderAuthority failed, cause: " + exception);
                return null;
            }
        }

        return fileProviderAuthority;
    }

    public static boolean isShareConfigEmpty(@NonNull MRGSShareOptions shareConfig)
    {
        // The title is not checked, so options that carry only a title count as empty.
        return MRGSStringUtils.isEmpty(shareConfig.getSubject()) && MRGSStringUtils.isEmpty(shareConfig.getText()) &&
            shareConfig.getFiles().isEmpty() && shareConfig.getEmailRecipients().isEmpty();
    }
}
