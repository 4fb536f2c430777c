/*
 * Shows a camera dialog that scans QR and Aztec codes and, for a code beginning with QR_PREFIX,
 * sends the rest to the server as a login command. onStart checks the camera permission and starts
 * a looping tutorial animation. With permission granted, startCamera waits for the camera provider
 * and bindCameraPreview binds preview and analysis to the fragment's lifecycle. Frames reach
 * analyze only after the OK tap sets mAnalyzing, and onStop unbinds everything again. handleQRCode
 * reports success through QRReaderCallback, and failure through an alert.
 */
package com.dordanor;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.media.Image;
import android.os.Bundle;
import android.util.Log;
import android.util.Size;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.common.util.concurrent.ListenableFuture;
import com.google.mlkit.vision.barcode.Barcode;
import com.google.mlkit.vision.barcode.BarcodeScanner;
import com.google.mlkit.vision.barcode.BarcodeScannerOptions;
import com.google.mlkit.vision.barcode.BarcodeScanning;
import com.google.mlkit.vision.common.InputImage;
import com.dordanor.Cloud.EventLogger;
import com.dordanor.Cloud.Grease;
import com.dordanor.LoadingScreen.LoadingFragment;
import com.dordanor.Utilities.AssetsUtils;
import com.dordanor.Utilities.IconFactory;
import com.dordanor.Utilities.StringsLocalizer;
import com.dordanor.Utilities.Utils;
import com.dordanor.Views.DrawableView;
import com.dordanor.Views.Label;
import com.dordanor.Views.NataliTaliMemo;
import com.dordanor.Views.DordanorButton;
import com.dordanor.Views.DordanorDialogFragment;
import com.dordanor.Views.StyleGuide;
import com.dordanor.Views.Toolbar;
import com.dordanor.Views.UIUtils;
import com.dordanor.base.R;

import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.ExecutionException;

/**
 * Acts as its own ImageAnalysis.Analyzer, so analyze receives camera frames once startAnalyzing
 * registers this instance.
 */
public class QRReaderDialog extends DordanorDialogFragment
        implements ImageAnalysis.Analyzer {
    /**
     * Request code given to requestPermissions and matched in onRequestPermissionsResult to
     * recognise the camera answer.
     */
    private static final int PERMISSION_REQUEST_CAMERA = 1662;
    /**
     * Id given to the no-permission memo, so showNoPermissionMemo can avoid adding it twice and
     * startCamera can find and remove it; generated once, when the class loads.
     */
    final private static int NO_PERMISSION_ID = View.generateViewId();
    /**
     * Stripped before sending, so "Dordanor-QR: abc123" becomes "abc123".
     */
    private static final String QR_PREFIX = "Dordanor-QR: ";
    private PreviewView previewView;
    /**
     * Created in onCreateView; startCamera and onStop both attach listeners to it, so onCreateView
     * must have run before either.
     */
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    /**
     * Null until bindCameraPreview runs; startAnalyzing relies on that to defer registering the
     * analyzer.
     */
    private ImageAnalysis imageAnalysis;
    private ImageView mPhoneView;
    /**
     * Built in onCreateView and driven by animateTutorial, which switches it to its empty layer
     * and back each cycle.
     */
    private TransitionDrawable mLaptopTransitionDrawable;
    private QRReaderCallback mCallback;
    /**
     * Set by the OK tap and never cleared, so a bind that happens later, for example after the
     * permission is granted, registers the analyzer at once.
     */
    private boolean mAnalyzing;
    /**
     * Keeps later onStart calls from starting a second tutorial loop, since animateTutorial
     * reschedules itself for as long as it runs.
     */
    private boolean mTutorialStarted;

    /**
     * Inflates the layout, wires the close and OK buttons, sets the localized texts and builds the
     * laptop drawable; it also requests the camera provider future that startCamera and onStop
     * depend on.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.qr_reader, container, false);

        Context context = inflater.getContext();

        Toolbar toolbar = contentView.findViewById(R.id.toolbar);
        toolbar.setElevation(0);
        DrawableView closeButton = DrawableView.createCloseButton(context, StyleGuide.COLOR.TITLE);
        // Closing logs QR_CANCELED, the same event onBack logs.
        closeButton.setOnClickListener(view -> {
            EventLogger.logEvent("QR_CANCELED");
            dismiss();
        });
        closeButton.setFadeOut(true);
        toolbar.setLeftView(closeButton);
        Label label = new Label(context);
        label.setText(StringsLocalizer.localize("Scan QR code"));
        label.setStyle(StyleGuide.Style.ITEM);
        label.setColor(StyleGuide.COLOR.PRIMARY);
        toolbar.setCenterView(label);

        ((TextView) contentView.findViewById(R.id.title)).setText(StyleGuide.formatString(context, StringsLocalizer.localize(
                "To access photos on your computer:<br>Go to <r>dordanor.com</r> on your computer, look for and click on the QR code on the homepage."), "regular", StyleGuide.COLOR.TITLE));

        previewView = contentView.findViewById(R.id.preview);

        cameraProviderFuture = ProcessCameraProvider.getInstance(context);
        DordanorButton okBtn = contentView.findViewById(R.id.okBtn);
        okBtn.setText(StringsLocalizer.localize("OK"));
        // Scanning never starts before this tap: it hides the tutorial overlay and then turns on
        // frame analysis.
        okBtn.setOnClickListener(view -> {
            EventLogger.logEvent("QR_OK_TAPPED");
            contentView.findViewById(R.id.tutorial).setVisibility(View.GONE);
            startAnalyzing();
        });

        ImageView laptop = contentView.findViewById(R.id.laptop);
        // Layer 0 shows first, so the laptop starts filled; startTransition fades to layer 1, the
        // empty picture, and reverseTransition fades back.
        Drawable[] layers = new Drawable[2];
        layers[0] = IconFactory.getIconDrawable("QR/qr_laptop");
        layers[1] = IconFactory.getIconDrawable("QR/qr_laptop_empty");
        mLaptopTransitionDrawable = new TransitionDrawable(layers);

        laptop.setImageDrawable(mLaptopTransitionDrawable);
        mPhoneView = contentView.findViewById(R.id.phone);

        return contentView;
    }


    private void startAnalyzing() {
        mAnalyzing = true;
        // OK can come before the camera is bound (or after a denial); bindCameraPreview then sets
        // the analyzer. The analyzer runs on the main executor, so analyze and the scanner
        // callbacks all run on the UI thread.
        if (imageAnalysis != null) {
            imageAnalysis.setAnalyzer(ContextCompat.getMainExecutor(Application.get()), QRReaderDialog.this);
        }
    }

    /**
     * Runs on every start, so the permission check repeats whenever the dialog returns to the
     * foreground; with permission, the camera is bound again after onStop unbound it.
     */
    public void onStart() {
        super.onStart();
        requestCamera();
        if (!mTutorialStarted) {
            mTutorialStarted = true;
            // The first tutorial cycle starts 500 ms after the first start; later starts skip this
            // because the loop keeps running by itself.
            previewView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    animateTutorial();
                }
            }, 500);
        }
        EventLogger.logEvent("QR_SHOW");
    }

    /**
     * One cycle takes 5250 ms: the phone slides in from 200 dp right over 1500 ms and fades to its
     * QR picture over 500 ms; 2500 ms after the slide the laptop switches to empty while the phone
     * fades out over 750 ms; then the laptop fades back over 500 ms and the next cycle starts 500
     * ms later.
     */
    private void animateTutorial() {
        Drawable[] layers = new Drawable[2];
        layers[0] = IconFactory.getIconDrawable("QR/qr_phone_empty");
        layers[1] = IconFactory.getIconDrawable("QR/qr_phone");
        // A new phone drawable each cycle makes its transition start again from the empty picture.
        TransitionDrawable transition = new TransitionDrawable(layers);

        mPhoneView.setImageDrawable(transition);
        mPhoneView.setTranslationX(UIUtils.dpToPxi(200, Application.get()));
        mPhoneView.setVisibility(View.VISIBLE);
        // Needed because the previous cycle left the phone fully transparent.
        mPhoneView.setAlpha(1.0f);
        mPhoneView.animate().setDuration(1500).translationX(0).withEndAction(new Runnable() {
            @Override
            public void run() {
                transition.startTransition(500);
                mPhoneView.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        // A 1 ms transition switches the laptop to its empty layer almost at once,
                        // just as the phone begins to fade.
                        mLaptopTransitionDrawable.startTransition(1);
                        mPhoneView.animate().alpha(0).setDuration(750).withEndAction(new Runnable() {
                            @Override
                            public void run() {
                                mLaptopTransitionDrawable.reverseTransition(500);
                                mPhoneView.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        animateTutorial();
                                    }
                                }, 500);
                            }
                        }).start();
                    }
                }, 2500);

            }
        }).start();
    }

    /**
     * With the permission granted, binding starts at once; otherwise the answer arrives later in
     * onRequestPermissionsResult.
     */
    private void requestCamera() {
        if (ActivityCompat.checkSelfPermission(Application.get(), Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, PERMISSION_REQUEST_CAMERA);
        }
    }


    /**
     * Only PERMISSION_REQUEST_CAMERA is handled. A denied or cancelled request, where grantResults
     * is empty, shows the memo unless the fragment has no activity.
     */
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions,
                                           @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case PERMISSION_REQUEST_CAMERA: {
                if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    startCamera();
                } else {
                    if (getActivity() == null) {
                        return;
                    }
                    EventLogger.logEvent("QR_NO_PERMISSION");
                    showNoPermissionMemo();
                }
                break;
            }
        }
    }

    /**
     * Puts a memo built from memos/permission_missing.json in place of the hidden preview, filling
     * its <ICON> and <TEXT> placeholders; the memo's action calls Utils.goToPermissionPage.
     * Returns early when there is no view or the memo is already present, so repeated denials add
     * at most one memo.
     */
    public void showNoPermissionMemo() {
        if (getView() == null) {
            return;
        }
        View rootView = getView();
        if (rootView.findViewById(NO_PERMISSION_ID) != null) {
            return;
        }

        Log.i("QRReaderDialog", "showNoPermissionMemo");
        // The memo goes into the preview's parent, which must accept ConstraintLayout params
        // because topToBottom pins the memo below the toolbar.
        ViewGroup layout = (ViewGroup) previewView.getParent();
        // INVISIBLE keeps the preview's layout space; bindCameraPreview makes it visible again.
        previewView.setVisibility(View.INVISIBLE);

        HashMap<String, String> parameters = new HashMap<>();
        parameters.put("<ICON>", Application.get().getAssetsProvider().getMainAppIcon());
        // {APP} is replaced after localization, so translated strings must keep that token for the
        // app name to appear.
        parameters.put("<TEXT>", StringsLocalizer.localize("<h5>Enable camera</h5><br><br>To enjoy the {APP} magic you need to enable its access to your camera.").replace("{APP}", Application.getLocalizedName()));
        String jsonString = AssetsUtils.loadJsonFromAssets(Application.get(), "memos/permission_missing.json", parameters);
        NataliTaliMemo memo = new NataliTaliMemo(getActivity(), jsonString, new NataliTaliMemo.OnActionListener() {
            @Override
            public void onAction(String action) {
                Utils.goToPermissionPage(requireActivity());
            }
        });

        memo.setId(NO_PERMISSION_ID);
        ConstraintLayout.LayoutParams memoLayoutParams = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        memoLayoutParams.topToBottom = R.id.toolbar;
        layout.addView(memo, memoLayoutParams);
    }

    /**
     * Removes any memo left from an earlier denial, then binds once the provider future completes.
     * The listener runs on the main executor, so binding touches views on the UI thread; if the
     * future fails, a toast shows the error and nothing is bound.
     */
    private void startCamera() {
        View view = getView();
        View memoView = view.findViewById(NO_PERMISSION_ID);
        if (memoView != null) {
            ViewGroup layout = (ViewGroup) memoView.getParent();
            layout.removeView(memoView);
        }

        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    bindCameraPreview(cameraProvider);
                } catch (ExecutionException | InterruptedException e) {
                    Toast.makeText(Application.get(), "Error starting camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, ContextCompat.getMainExecutor(Application.get()));
    }

    /**
     * Returns this so it can be chained; with no callback set, success is simply not reported.
     */
    public QRReaderDialog setCallback(QRReaderCallback callback) {
        mCallback = callback;
        return this;
    }

    /**
     * Binds the back camera's preview and analysis to this fragment's lifecycle; COMPATIBLE mode
     * makes PreviewView draw through a TextureView.
     */
    private void bindCameraPreview(@NonNull ProcessCameraProvider cameraProvider) {
        previewView.setVisibility(View.VISIBLE);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        Preview preview = new Preview.Builder().build();
        CameraSelector cameraSelector = new CameraSelector.Builder()
                .requireLensFacing(CameraSelector.LENS_FACING_BACK)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // KEEP_ONLY_LATEST drops frames that arrive while one is still open, so scanning never
        // works through a backlog of stale frames.
        imageAnalysis = new ImageAnalysis.Builder()
                .setTargetResolution(new Size(1280, 720))
                .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                .build();

        // The analysis use case is bound even before OK, but this class receives no frames until
        // an analyzer is set.
        cameraProvider.bindToLifecycle(this, cameraSelector, imageAnalysis, preview);
        // Covers an OK tap that arrived before binding.
        if (mAnalyzing) {
            startAnalyzing();
        }
    }

    /**
     * Unbinds all use cases once the provider is ready; the next onStart binds them again through
     * requestCamera.
     */
    @Override
    public void onStop() {
        super.onStop();
        cameraProviderFuture.addListener(new Runnable() {
            @Override
            public void run() {
                try {
                    ProcessCameraProvider cameraProvider = cameraProviderFuture.get();
                    cameraProvider.unbindAll();
                } catch (ExecutionException | InterruptedException e) {
                    Toast.makeText(Application.get(), "Error unbinding camera " + e.getMessage(), Toast.LENGTH_SHORT).show();
                }
            }
        }, ContextCompat.getMainExecutor(Application.get()));
    }

    /**
     * Scans one frame with a new ML Kit scanner client. The completion listener runs after both
     * success and failure and closes the frame, so with KEEP_ONLY_LATEST the next frame comes only
     * after the scan ends. Frames without an underlying Image are closed at once.
     */
    public void analyze(@NonNull ImageProxy imageProxy) {
        final ImageProxy finalImageProxy = imageProxy;
        BarcodeScannerOptions options =
                new BarcodeScannerOptions.Builder()
                        .setBarcodeFormats(
                                Barcode.FORMAT_QR_CODE,
                                Barcode.FORMAT_AZTEC)
                        .build();

        @SuppressLint("UnsafeOptInUsageError")
        Image mediaImage = imageProxy.getImage();
        if (mediaImage != null) {
            InputImage image =
                    InputImage.fromMediaImage(imageProxy.getImage(), imageProxy.getImageInfo().getRotationDegrees());


            BarcodeScanner scanner = BarcodeScanning.getClient(options);
            scanner.process(image)
                    .addOnSuccessListener(new OnSuccessListener<List<Barcode>>() {
                        @Override
                        public void onSuccess(@NonNull List<Barcode> barcodes) {
                            // Every detected code is passed on; handleQRCode itself ignores values
                            // without QR_PREFIX.
                            if (barcodes.size() > 0) {
                                for (Barcode barcode : barcodes) {
                                    handleQRCode(barcode.getRawValue());
                                }
                            }
                        }
                    })
                    .addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception failure) {
                            Log.w("QRScan", "Scan failure " + failure.getMessage());
                        }
                    })
                    .addOnCompleteListener(new OnCompleteListener<List<Barcode>>() {
                        @Override
                        public void onComplete(@NonNull Task<List<Barcode>> task) {
                            // The scanner is made for this frame, so it is closed together with
                            // the frame.
                            mediaImage.close();
                            Objects.requireNonNull(finalImageProxy).close();
                            scanner.close();
                        }
                    });

        } else {
            imageProxy.close();
        }
    }

    /**
     * The prefix test is case-sensitive and includes the trailing space; null values and values
     * from other codes are logged and ignored. A match clears the analyzer so frames stop
     * arriving, shows the loading screen, and runs the network command off the UI thread.
     */
    private void handleQRCode(String qr) {
        Log.w("QRReader", "Found barcode : " + qr);
        if (qr == null || !qr.startsWith(QR_PREFIX)) {
            Log.w("QRReader", "Not a dordanor QR " + qr);
            return;
        }
        EventLogger.logEvent("QR_DETECTED");
        imageAnalysis.clearAnalyzer();

        if (getActivity() != null) {
            LoadingFragment.showLoading(getActivity().getSupportFragmentManager());
        }
        String cleanQRCode = qr.substring(QR_PREFIX.length());
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    // Returning normally counts as success; only a thrown exception takes the
                    // failure path.
                    Grease.executeCommand("api/qrcode", "LoginWithQrcode", "CodeId", cleanQRCode);
                    // Posting through the preview moves the result back to the UI thread before it
                    // touches fragments.
                    previewView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                LoadingFragment.closeLoading(getActivity().getSupportFragmentManager());
                            }
                            dismiss();
                            if (mCallback != null) {
                                mCallback.onQRRead(true);
                            }
                        }
                    });
                } catch (Exception e) {
                    Log.w("QRReader", "Exception sending command " + e.getMessage());
                    e.printStackTrace();
                    previewView.post(new Runnable() {
                        @Override
                        public void run() {
                            if (getActivity() != null) {
                                LoadingFragment.closeLoading(getActivity().getSupportFragmentManager());
                            }
                            // Captured before dismiss so the alert can still be shown; every
                            // exception gets the same "No internet" message, and mCallback is not
                            // called.
                            Context activity = getActivity();
                            dismiss();
                            if (activity != null) {
                                new AlertDialog.Builder(activity).setMessage(StringsLocalizer.Localize("No internet")).setPositiveButton(StringsLocalizer.Localize("Close"), null).show();
                            }
                        }
                    });
                }
            }
        });
        thread.setPriority(Thread.MAX_PRIORITY);
        thread.start();
    }

    @Override
    protected boolean onBack() {
        // Logs the same cancel event as the close button before the default back handling.
        EventLogger.logEvent("QR_CANCELED");
        return super.onBack();
    }

    /**
     * Called after dismiss, once the login command succeeds; this class passes only true.
     */
    public interface QRReaderCallback {
        void onQRRead(boolean success);
    }
}
