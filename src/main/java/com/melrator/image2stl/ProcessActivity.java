/*
 * Drives the screen that turns a picked image into a 3D model: it scales the image, binarizes it
 * on a background thread, previews the resulting model in an OpenGL view and writes it to a file
 * the user chooses. Worker threads report back only through the Handler h, and handleMessage
 * switches on msg.arg1 to update the views and the shared fields M3D, proceso and bmpBinary. The
 * main floating button changes role with proceso: with no fresh matrix it opens the image picker
 * (request 2), and after a matrix arrives it starts the drawing thread. Saving goes crearModelo,
 * then an optional rewarded ad, then inicioProceso, the document picker (request 3) and finally
 * the writing thread. The banner and rewarded ads are loaded once in onCreate.
 */
package com.melrator.image2stl;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.OnUserEarnedRewardListener;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.melrator.image2stl.Entidades.STLObject;
import com.melrator.image2stl.Entidades.STLView;
import com.melrator.image2stl.Hilos.HiloImagen;
import com.melrator.image2stl.Hilos.HiloMalla;
import com.melrator.image2stl.Hilos.HiloMallaDraw;

import java.io.IOException;
import java.io.InputStream;

public class ProcessActivity extends Activity implements Handler.Callback {
    /**
     * Null before loading ends, after a failed load, and once the ad was dismissed or failed to
     * show; in each of those cases saving skips the ad.
     */
    private RewardedAd rewardedAd;
    private LinearLayout linearLayout;
    private Switch aSwitch;
    /**
     * Holds the STLView; it is hidden while an image is being tuned and shown once a model is
     * drawn.
     */
    FrameLayout frameLayout;
    /**
     * Last matrix received with arg1 MATRIZ_3D; it is passed as it stands to both the drawing
     * thread and the file-writing thread.
     */
    private boolean[][][] M3D;
    private ImageView imageView;
    /**
     * The picked image after scaling so that its longer side is 520 pixels; every binarization
     * starts from it, and null means no image is loaded yet.
     */
    private Bitmap bmpImage;
    private Bitmap bmpBinary;
    private int imgW;
    private int imgH;
    /**
     * Binarize threshold taken from seekBar; it stays 125 until the user moves the bar.
     */
    private int treshold = 125;
    /**
     * Depth taken from seekAltura and shown as a percent of size; it is handed to both mesh
     * threads.
     */
    private int altura = 5;

    private FloatingActionButton fab;
    /**
     * Despite the name, this ends up as the larger of the two sides, and the scale factor divides
     * by it.
     */
    private int dmin = 0;
    /**
     * True once a 3D matrix has arrived and the model has not been drawn since; the main button's
     * action depends on it.
     */
    private boolean proceso = false;
    /**
     * Created in onCreate with this activity as its callback, so every worker message reaches
     * handleMessage on the main thread.
     */
    Handler h;

    private ProgressBar pBar;
    private TextView txtInfo;
    private TextView txtAltura;

    private SeekBar seekBar;
    private SeekBar seekAltura;

    HiloMalla hilo;
    STLView stlView;
    /**
     * Kept so that a new binarization can interrupt the one that may still be running.
     */
    HiloImagen hiloImagen;
    private FloatingActionButton fabSave;

    /**
     * Set when a binarization thread starts, not when it finishes; both save paths require it.
     */
    private boolean binarizado = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_process);

        // Initialize the Mobile Ads SDK.
        MobileAds.initialize(this, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(
                    InitializationStatus initializationStatus) {}});

        //banner
        AdView adView = findViewById(R.id.adView);
        // The same request serves both the banner and the rewarded ad load.
        AdRequest adRequest = new AdRequest.Builder().build();

        adView.loadAd(adRequest);

        //reward
        RewardedAd.load(this, "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX", adRequest,
            new RewardedAdLoadCallback() {
                @Override
                public void onAdLoaded(RewardedAd ad) {
                    rewardedAd = ad;
                    // Attaching the callbacks as soon as the ad exists lets a dismissal or a
                    // failed show clear the reference.
                    seteoCallbackReward();
                }
                @Override
                public void onAdFailedToLoad(LoadAdError loadAdError) {
                    rewardedAd = null;
                }
            });

        linearLayout = findViewById(R.id.linearLayout);
        // The tuning controls stay hidden until an image is loaded.
        linearLayout.setVisibility(View.GONE);

        frameLayout = findViewById(R.id.frameLayout);
        imageView = findViewById(R.id.imageView2);
        fab = findViewById(R.id.floatingActionButton);
        pBar = findViewById(R.id.progressBar);
        pBar.setVisibility(View.GONE);
        txtInfo = findViewById(R.id.txtInfo);
        txtAltura = findViewById(R.id.txtseekAlt);

        aSwitch = findViewById(R.id.switch2);
        aSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked){
                    aSwitch.setText("Thicker the Lighter ");
                }else{
                    aSwitch.setText("Thicker the Darker ");
                }
                // The switch changes which tone becomes the thicker part, so the image is
                // processed again.
                inicioHiloImagen();
            }
        });

        //binarizador de imagen
        seekBar = findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only stores the value; the rerun waits for the touch to end, so dragging does
                // not start one thread per step.
                treshold = progress;
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                inicioHiloImagen();
            }
        });

        //Altura del modelo STL
        seekAltura = findViewById(R.id.seekAltura);
        seekAltura.incrementProgressBy(10);
        seekAltura.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                altura = progress;
                // The depth only takes effect when a model is next built.
                txtAltura.setText("3D depth ("+progress+"% of size)");
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) { }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // A depth change also restarts binarization, which yields a fresh matrix for the
                // next draw.
                inicioHiloImagen();
            }
        });

        h = new Handler(this);

        String[] ps = {android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE};
        // Asks for storage read and write permission with request code 101.
        requestPermissions(ps,101);

        // The same button is looked up again; its listener picks an action from proceso on every
        // click.
        fab = findViewById(R.id.floatingActionButton);
        fab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if(proceso){
                    graficarModelo();
                }else{
                    loadImage();
                }
            }
        });


        fabSave = findViewById(R.id.fabSave);
        fabSave.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                crearModelo();
            }
        });
        // The save button stays hidden until a model has been drawn.
        fabSave.setVisibility(View.GONE);

    }

    private void loadImage() {
        Intent photoPickerIntent = new Intent(Intent.ACTION_PICK);
        photoPickerIntent.setType("image/*");

        // Request code 2 sends the picked image to the first branch of onActivityResult.
        startActivityForResult(photoPickerIntent, 2);
    }

    /**
     * Gate for saving: it needs a loaded image and a started binarization before it goes through
     * muestroRewardAdd, and otherwise it only shows a toast.
     */
    private void crearModelo(){
        if(bmpImage != null) {
                if(binarizado) {
                    muestroRewardAdd();
                }else{
                    Toast.makeText(this, "Use the binarize bar to process the image", Toast.LENGTH_SHORT).show();
                }
            } else{
                Toast.makeText(this, "Please load an image", Toast.LENGTH_SHORT).show();
            }
    }

    /**
     * Starts the drawing thread on the current M3D and depth; the progress bar stays visible until
     * a message handled in handleMessage hides it.
     */
    private void graficarModelo(){
        pBar.setVisibility(View.VISIBLE);
        String nomArchivo = "mySTL";
        HiloMallaDraw hiloDraw = new HiloMallaDraw(h,nomArchivo, M3D, altura);
        // Only an exception thrown by start() itself lands in this catch; failures inside the
        // thread's own work are not caught here.
        try {
            hiloDraw.start();
        } catch(Exception e){
            Toast.makeText(getBaseContext(),"An error ocurred. Try with another image",Toast.LENGTH_LONG).show();
        }
    }


    @Override
    protected void onActivityResult(int requestCode,int resultCode,Intent data){
        super.onActivityResult(requestCode,resultCode,data);

        if(requestCode == 2 && resultCode == RESULT_OK){
            try{
                final Uri imageUri = data.getData();
                final InputStream imageStream = getContentResolver().openInputStream(imageUri);
                final Bitmap selectedImage = BitmapFactory.decodeStream(imageStream);
                // decodeStream returns null for data that is not an image, and that case becomes
                // an IOException handled by the catch below.
                imageStream.close();
                if(selectedImage == null){
                    throw new IOException("Not a picture: " + imageUri);
                }
                // copy with true gives a mutable bitmap in the same pixel config before scaling.
                bmpImage = selectedImage.copy(selectedImage.getConfig(),true);
                imgW = bmpImage.getWidth();
                imgH = bmpImage.getHeight();
                Log.d("LOCO","imgW: "+imgW+" imgH: "+imgH);

                // Scales so the longer side becomes 520: a 1040x780 image gives dmin 1040, factor
                // 0.5 and a 520x390 bitmap, while a 260x200 image is scaled up to 520x400.
                dmin = imgW;
                if(imgH>imgW){
                    dmin = imgH;
                }
                float factor = 520f/dmin;

                imgH = Math.round(imgH*factor);
                imgW = Math.round(imgW*factor);

                // filter false scales without bilinear smoothing, so pixel edges stay hard for
                // binarization.
                bmpImage = Bitmap.createScaledBitmap(bmpImage,imgW,imgH,false);

                Log.d("LOCO","imgW2: "+imgW+" imgH2: "+imgH);

                // Any earlier model view and save button are hidden because a new image replaces
                // that model.
                frameLayout.setVisibility(View.GONE);
                fabSave.setVisibility(View.GONE);
                imageView.setVisibility(View.VISIBLE);
                imageView.setImageBitmap(bmpImage);
                linearLayout.setVisibility(View.VISIBLE);

                // Binarization starts at once with the current threshold, so binarizado becomes
                // true without touching the bar.
                inicioHiloImagen();
                txtInfo.setText("Drag the seekbar to change binarize threshold");
            }catch(IOException e){
                e.printStackTrace();
                Toast.makeText(this,"Something went wrong",Toast.LENGTH_LONG).show();
            }
        }

        //salvar
        if(requestCode ==3 && resultCode==RESULT_OK){
            if(data != null) {
                Uri uri = data.getData();
                Log.d("LOCO", "" + uri.getPath());
                String nomArchivo = "mySTL";
                hilo = new HiloMalla(h, nomArchivo, M3D, altura, this, uri);
                try {
                    hilo.start();
                } catch (Exception e) {
                    Toast.makeText(this, "An error ocurred. Try with another image", Toast.LENGTH_LONG).show();
                }
            }
        }else if(requestCode == 3){
            // Save picker cancelled: drop the wait state shown by inicioProceso.
            pBar.setVisibility(View.GONE);
            txtInfo.setText("Drag to rotate and pinch to make zoom");
        }
    }

    /**
     * Returning false lets Handler run its own handleMessage afterwards, which here is the default
     * that does nothing.
     */
    @Override
    public boolean handleMessage(Message msg) {
        // Code 1 carries the built STLObject; the save button appears even when the model has no
        // normals, but the view switches to the model only when it has some.
        if(msg.arg1==1) {
            pBar.setVisibility(View.GONE);
            fabSave.setVisibility(View.VISIBLE);
            txtInfo.setText("Drag to rotate and pinch to make zoom");
            STLObject stl = (STLObject)msg.obj;
            if ( stl.getNormalCount() > 0 ) {
                imageView.setVisibility(View.GONE);
                linearLayout.setVisibility(View.GONE);
                // With proceso false the main button picks a new image again, which matches the
                // icon set next.
                proceso = false;
                fab.setImageResource(R.drawable.baseline_add_photo_alternate_24);
                // The model drawn before, if any, gives way to the new one.
                frameLayout.removeView(stlView);
                stlView = new STLView(this, stl);
                // WHEN_DIRTY redraws only on request instead of continuously.
                stlView.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);

                frameLayout.addView(stlView);
                frameLayout.setVisibility(View.VISIBLE);

            }
        }
        // Code 2 means the file could not be written.
        if(msg.arg1==2){
            Toast.makeText(this,"We couldn't save your file",Toast.LENGTH_SHORT).show();
            txtInfo.setText("Sorry, an error ocurred. Try again");
            pBar.setVisibility(View.GONE);
        }
        // Code 3 means building the model failed.
        if(msg.arg1==3){
            Toast.makeText(this,"An error ocurred. Try with another image ",Toast.LENGTH_LONG).show();
            txtInfo.setText("Sorry, an error ocurred. Try again");
            pBar.setVisibility(View.GONE);
        }
        // Only the preview of the binarized image; the matrix arrives in a separate message.
        if(msg.arg1==HiloImagen.IMG_BINARIZADA){
            bmpBinary = (Bitmap)msg.obj;
            imageView.setImageBitmap(bmpBinary);
            pBar.setVisibility(View.GONE);
        }
        // The first matrix turns the main button into the draw action; later matrices only replace
        // M3D.
        if(msg.arg1==HiloImagen.MATRIZ_3D){
            M3D = (boolean[][][])msg.obj;
            pBar.setVisibility(View.GONE);
            if(!proceso) {
                proceso = true;
                fab.setImageResource(R.drawable.baseline_auto_fix_high_24);
            }

        }
        if(msg.arg1==7) {
            // Each code 7 message advances the bar by 100.
            pBar.setProgress(pBar.getProgress() + 100);

        }
        if(msg.arg1==8){
            // Code 8 means the save succeeded, and the donation dialog follows each successful
            // save.
            Toast.makeText(this,"File saved correctly",Toast.LENGTH_SHORT).show();
            txtInfo.setText("Your STL file is ready");
            pBar.setVisibility(View.GONE);
            new DialogDonate().show(getFragmentManager(), "donate");
        }
        return false;
    }

    /**
     * Asks the system to create a document with the STL MIME type and a suggested name; the chosen
     * URI returns to onActivityResult with code 3.
     */
    private void guardoSTL(){
        Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.setType("application/sla");
        intent.putExtra(Intent.EXTRA_TITLE,"mySTL.stl");

        startActivityForResult(intent,3);
    }

    /**
     * The picker opens without blocking, so the wait text and bar are set right after launching
     * it; a cancelled picker clears them again in onActivityResult.
     */
    private void inicioProceso(){
        if(bmpImage != null && binarizado){
            guardoSTL();
            txtInfo.setText("Please wait.... This may take some time");
            pBar.setVisibility(View.VISIBLE);
        }else{
            Toast.makeText(this,"Please load an image and binarize it",Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Restarts binarization from bmpImage with the current threshold and switch state,
     * interrupting the earlier thread first; it does nothing while no image is loaded.
     */
    private void inicioHiloImagen(){
        if(bmpImage != null) {
            if(hiloImagen != null){
                hiloImagen.interrupt();
            }
            hiloImagen = new HiloImagen(h, bmpImage, treshold,aSwitch.isChecked());
            hiloImagen.start();
            pBar.setVisibility(View.VISIBLE);
            binarizado = true;
        }
    }

    /**
     * With an ad loaded, saving starts only from the reward callback, so closing the ad before the
     * reward leaves no save started; with no ad it saves at once.
     */
    private void muestroRewardAdd(){
        if (rewardedAd != null) {
            rewardedAd.show(this, new OnUserEarnedRewardListener() {
                @Override
                public void onUserEarnedReward(RewardItem rewardItem) {
                    // Handle the reward.
                    Log.d("LOCO", rewardItem.toString());
                    inicioProceso();
                }
            });
        } else {
            inicioProceso();
        }
    }

    /**
     * The dismiss and failure handlers null rewardedAd, after which muestroRewardAdd calls
     * inicioProceso directly; it returns early if no ad has loaded.
     */
    private void seteoCallbackReward(){
        if(rewardedAd == null){
            return;
        }

        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdClicked() {
                // Called when a click is recorded for an ad.
                Log.d("LOCO", "Ad was clicked.");
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                // Called when ad is dismissed.
                // Set the ad reference to null so you don't show the ad a second time.
                Log.d("LOCO", "Ad dismissed fullscreen content.");
                rewardedAd = null;
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // Called when ad fails to show.
                Log.e("LOCO", "Ad failed to show fullscreen content.");
                rewardedAd = null;
            }

            @Override
            public void onAdImpression() {
                // Called when an impression is recorded for an ad.
                Log.d("LOCO", "Ad recorded an impression.");
            }

            @Override
            public void onAdShowedFullScreenContent() {
                // Called when ad is shown.
                Log.d("LOCO", "Ad showed fullscreen content.");
            }
        });
    }
}
