package com.syvira.setupwizard.fragment;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.SystemProperties;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.syvira.setupwizard.R;

import java.io.File;

/**
 * The base class for every page in the setup wizard.
 */
public abstract class SetupPageFragment extends Fragment {
    private OnPageActionListener listener;
    private Button nextButton;
    private Button backButton;

    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater, 
                           @Nullable ViewGroup container, 
                           @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself. The method is final, so pages choose a layout only through
        // getLayoutResId().
        return inflater.inflate(getLayoutResId(), container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        backButton = requireView().findViewById(R.id.btn_back);
        // Buttons are optional: without btn_back no handler is set, getBackButton() returns null
        // and postBack() does nothing.
        if (backButton != null) {
            backButton.setOnClickListener(v -> postBack());
        }

        nextButton = requireView().findViewById(R.id.btn_next);
        if (nextButton != null) {
            nextButton.setOnClickListener(v -> postNext());
        }

        ImageView logoView = getLogoView();
        if (logoView != null) {
            // loadLogo() may return null, which leaves the view with no image.
            logoView.setImageBitmap(loadLogo());
        }
    }

    /**
     * Returns the id for {@link #onCreateView(
     * LayoutInflater, ViewGroup, Bundle)}.
     */
    @LayoutRes
    public abstract int getLayoutResId();

    /**
     * Returns the {@link ImageView} which will be
     * used to present the logo of the target device.
     * Returning a null value skips applying the logo during
     * {@link #onViewCreated(View, Bundle)}.
     */
    @Nullable
    public abstract ImageView getLogoView();

    /**
     * Returns the base name of the logo, without
     * any extension. The base name will be used to
     * locate the logo file under
     * /vendor/etc/res/SetupWizard/ folder.
     *
     * Note: Use the method {@link #loadLogo(String...)} instead
     * when you would like to provide a different logo.
     */
    public abstract String getLogoName();

    public final Button getNextButton() {
        return nextButton;
    }

    public final Button getBackButton() {
        return backButton;
    }

    protected final String getDeviceModel() {
        return SystemProperties.get("ro.product.model");
    }

    /**
     * Only the first argument is read; with none, getLogoName() supplies the base name. For
     * example, "logo" gives /vendor/etc/res/SetupWizard/logo.png.
     */
    protected final Bitmap loadLogo(String... logoName) {
            String path = String.format(
                "/vendor/etc/res/SetupWizard/%s.png", 
                logoName.length == 0 ? getLogoName() : logoName[0]
            );

            File logoFile = new File(path);
            
            // A missing file returns null rather than throwing.
            if (logoFile.exists()) {
                return BitmapFactory.decodeFile(logoFile.getPath());
            }

           

            return null;
    }

    public void postNext() {
        if (nextButton != null) {
            // Posting runs the listener after the current click handling returns, and the listener
            // is read only at that point.
            nextButton.post(() -> {
                if (listener != null) {
                    listener.onNext(this);
                }
            });
        }
    }

    public void postBack() {
        if (backButton != null) {
            backButton.post(() -> {
                if (listener != null) {
                    listener.onBack(this);
                }
            });
        }
    }

    /**
     * With a null listener, posted events do nothing.
     */
    public final void setListener(OnPageActionListener listener) {
        this.listener = listener;
    }

    public interface OnPageActionListener {
        /**
         * Called when the user requested to go
         * to the next page.
         */
        void onNext(SetupPageFragment fragment);

        /**
         * Called when the user requested to go
         * back to the previous page.
         */
        void onBack(SetupPageFragment fragment);
    }
}
