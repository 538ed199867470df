/*
 * Shows a landscape photo with a Done button and returns a landscape id to the caller. The photo
 * comes from the intent data, or, when there is no data, from the photo file of the landscape
 * named by the id extra. On Done, intent data is copied into a new user landscape folder
 * registered in LandscapeInfoCollection, and the new id is returned; otherwise the given id is
 * returned unchanged.
 */
package yo.lib.skyeraser.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

import rs.lib.RsDebug;
import rs.lib.locale.Translator;

import yo.lib.skyeraser.core.LandscapeStorage;
import yo.lib.skyeraser.util.FileUtil;
import yo.lib.stage.landscape.LandscapeInfo;
import yo.lib.stage.landscape.LandscapeInfoCollection;
import yo.lib.stage.landscape.LandscapeManifest;

/**
 * The app's photo editor in its plainest form (no sky erasing): it shows the photo and a Done
 * button. Done makes a new user landscape of a photo, or keeps an existing landscape as it is, and
 * returns its id as the result's data with "param_landscape_updated" and "extra_params".
 */
public class SkyEraserActivity extends Activity {
    /**
     * Key of the landscape id extra, written by createIntent and read in onCreate and onDone.
     */
    private static final String EXTRA_LANDSCAPE_ID = "landscapeId";

    public static Intent createIntent(Context context, String landscapeId) {
        return new Intent(context, SkyEraserActivity.class).putExtra(EXTRA_LANDSCAPE_ID, landscapeId);
    }

    public static Intent createPhotoIntent(Context context, Uri photo) {
        // The read grant lets this activity open a content URI owned by another app.
        return new Intent(context, SkyEraserActivity.class).setData(photo)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Uri photo = getIntent().getData();
        LandscapeInfo info = LandscapeInfoCollection.geti().get(getIntent().getStringExtra(EXTRA_LANDSCAPE_ID));
        // Intent data takes precedence over the stored landscape; the fallback applies only when
        // the landscape has a local folder.
        if (photo == null && info != null && info.getLocalPath() != null) {
            photo = Uri.fromFile(new File(info.getLocalPath(), LandscapeStorage.getFileName(LandscapeStorage.PHOTO)));
        }
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        ImageView image = new ImageView(this);
        if (photo != null) {
            // A photo that fails to open or decode is logged and the image stays empty, so Done
            // still works.
            try (InputStream in = getContentResolver().openInputStream(photo)) {
                image.setImageBitmap(BitmapFactory.decodeStream(in));
            } catch (Exception e) {
                RsDebug.logException(e);
            }
        }
        // Zero height with weight 1 lets the image take all the space the button does not use.
        layout.addView(image, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        Button done = new Button(this);
        done.setText(Translator.translate("Done"));
        done.setOnClickListener(v -> onDone());
        layout.addView(done);
        setContentView(layout);
    }

    private void onDone() {
        // Without intent data, the id extra is returned as given.
        String id = getIntent().getStringExtra(EXTRA_LANDSCAPE_ID);
        if (getIntent().getData() != null) {
            id = createLandscape(getIntent().getData());
            // On a failed copy the activity stays open with a short toast, and no result is set.
            if (id == null) {
                Toast.makeText(this, Translator.translate("Error"), Toast.LENGTH_SHORT).show();
                return;
            }
        }
        Intent data = new Intent();
        data.setData(Uri.parse(id));
        data.putExtra("param_landscape_updated", true);
        data.putExtra("extra_params", new Bundle());
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Copies the photo into a new folder of the user landscapes directory and registers the
     * landscape; returns its id, or null when the copy fails.
     */
    private String createLandscape(Uri photo) {
        File dir = new File(new LandscapeStorage(this).getDirPath(LandscapeStorage.USER_LANDSCAPES),
                "photo_" + System.currentTimeMillis());
        dir.mkdirs();
        try (InputStream in = getContentResolver().openInputStream(photo);
             OutputStream out = new FileOutputStream(new File(dir, LandscapeStorage.getFileName(LandscapeStorage.PHOTO)))) {
            byte[] buffer = new byte[8192];
            for (int n; (n = in.read(buffer)) > 0; ) out.write(buffer, 0, n);
        } catch (Exception e) {
            RsDebug.logException(e);
            // A partial copy is removed together with its folder, so no half-made landscape
            // remains.
            FileUtil.deleteRecursive(dir);
            return null;
        }
        // The info is built on the folder's file URI, and its id is what the caller receives.
        LandscapeInfo info = new LandscapeInfo(Uri.fromFile(dir));
        info.setManifest(new LandscapeManifest(dir.getName()));
        LandscapeInfoCollection.geti().put(info);
        return info.getId();
    }
}
