/*
 * Runs a camera screen that shows a live preview, takes one JPEG or lets the user pick a gallery
 * image, and then finishes, leaving the result in the static imgFile and selectedImagePath fields.
 * onResume opens the front or back camera according to isFront and drives
 * surfaceCallback.surfaceChanged. That call sets the display orientation, picks the largest
 * fitting preview size through initPreview and getBestPreviewSize, and starts the preview; onPause
 * stops and releases the camera. An OrientationEventListener sorts device tilt into four codes in
 * mOrientation, which rotate the on-screen controls and choose the EXIF orientation written to the
 * saved photo. A 1–20 list backed by TimerAdapter sets the static timerValue.
 */
package com.daltetix.activities;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.Camera.CameraInfo;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.OrientationEventListener;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.daltetix.R;
import com.daltetix.utils.FileUtils;
import com.daltetix.utils.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;

import timber.log.Timber;

public class CameraActivity extends BaseActivity {
	
	/**
	 * Request code handled in onActivityResult; for that result the existing imgFile is rescanned
	 * and its EXIF orientation rewritten.
	 */
	static final int 							REQUEST_TAKE_PHOTO = 2;
	/**
	 * Request codes for the gallery pick; onActivityResult treats both the same way, storing the
	 * chosen path and finishing.
	 */
	private static final int 					SELECT_PICTURE = 1;
	private static final int 					SELECT_PICTURE_KIT_KAT = 10;
	/**
	 * Codes for the four orientation buckets held in mOrientation; they are this class's own
	 * values, not platform constants, and getDegrees maps each one to an angle for the control
	 * animations.
	 */
	private static final int 					ORIENTATION_PORTRAIT_NORMAL =  1;
	private static final int 					ORIENTATION_PORTRAIT_INVERTED = 2;
	private static final int 					ORIENTATION_LANDSCAPE_NORMAL = 3;
	private static final int 					ORIENTATION_LANDSCAPE_INVERTED = 4;
	private ImageView 							camOpenLocker, camSwitch, camFromGallery, camEffects, camFlashImg, camCloseButton;
	private TextView 							camTip, camFlashText, camTimerText;
	private Button 								cameraButton;
	private RelativeLayout 						camFlashLayout, camTimerLayout;
	private ListView 							camTimerList;
	private TimerAdapter 						timerAdapter;
	private OrientationEventListener 			mOrientationEventListener;
	/**
	 * Stays -1 until the first sensor reading. -1 matches none of the four codes, so no EXIF
	 * orientation is written for it and getDegrees returns 0.
	 */
	private int 								mOrientation =  -1;
	/**
	 * Static, so the value outlives this activity instance; only the locker button toggles it
	 * here.
	 */
	public static boolean						isPrivate = false;
	/**
	 * Static timer choice from the 1..20 list. The default 5 matches timerSelectedItem 4 and
	 * setSelection(4) in onCreate, since list position = value - 1.
	 */
	public static int							timerValue = 5;
	private SurfaceView 						preview = null;
	private SurfaceHolder 						previewHolder = null;
	private Camera 								camera = null;
	/**
	 * True once a preview has been started; onPause and the switch button call stopPreview only
	 * when it is set.
	 */
	private boolean 							inPreview = false;
	/**
	 * Chooses which camera is opened in onResume and surfaceChanged; only the switch button
	 * changes it.
	 */
	private boolean 							isFront = false;
	/**
	 * Static outputs read after the activity finishes: imgFile is the JPEG created by
	 * mJpegCallback, and selectedImagePath holds that file's path or the gallery image's path.
	 * onCreate resets the path to empty, so an empty value means nothing was chosen.
	 */
	public  static File							imgFile;
	public  static String 						selectedImagePath;
	
	/**
	 * Only surfaceChanged does work. It is also called directly from onResume, the switch button
	 * and the flash button after they open a camera, so it must work with a camera that is already
	 * open.
	 */
	SurfaceHolder.Callback 						surfaceCallback = new SurfaceHolder.Callback() {
		public void surfaceCreated(SurfaceHolder holder) {}
		public void surfaceDestroyed(SurfaceHolder holder) {	}
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
			// Opens a camera only when none is held; a camera already opened by onResume or a
			// button is reused.
			if (camera == null) {
				if (isFront) 	camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_FRONT);
				else 			camera = Camera.open(Camera.CameraInfo.CAMERA_FACING_BACK);
			}
			// Portrait screens get the preview turned 90 degrees so the camera's landscape frames
			// appear upright; landscape uses 0.
			switch (getResources().getConfiguration().orientation) {
			case Configuration.ORIENTATION_PORTRAIT:	camera.setDisplayOrientation(90); 					break;
			case Configuration.ORIENTATION_LANDSCAPE:	camera.setDisplayOrientation(0); 					break;
			}
			// initPreview must run first, because startPreview does nothing until initPreview has
			// set cameraConfigured.
			initPreview(width, height);
			startPreview();
		}
	};
	
	/**
	 * Runs once the JPEG is ready. It saves a downscaled copy in the public Pictures/Daltetix
	 * folder, asks the media scanner to index it, tags its EXIF orientation from mOrientation, and
	 * finishes the activity whatever the outcome.
	 */
	private Camera.PictureCallback mJpegCallback = new Camera.PictureCallback() {
		  public void onPictureTaken(byte[] data, Camera camera) {
			  try {
			      File appPictures = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Daltetix");
		    	  // If the folder can't be made, the activity closes without a picture, as on any
		    	  // other failure to save.
		    	  if (!appPictures.exists() && !appPictures.mkdirs())	{ finish(); return; }
		    	  // createTempFile picks a name that does not yet exist between "IMG_" and ".jpg",
		    	  // so shots never overwrite each other; the empty file exists from this point.
		    	  imgFile = File.createTempFile("IMG_", ".jpg", appPictures);
		    	  try {
		    		  BitmapFactory.Options bmpFactoryOptions = new BitmapFactory.Options();
		    		  // The first pass reads only the dimensions, without allocating pixels, so
		    		  // the sample size can be chosen before the real decode.
		    		  bmpFactoryOptions.inJustDecodeBounds = true;
		    		  BitmapFactory.decodeByteArray(data, 0, data.length, bmpFactoryOptions);
		    		  Timber.d("onPictureTaken() - Bitmap is %sx%s", bmpFactoryOptions.outWidth, bmpFactoryOptions.outHeight);
		    		  
		    		  // Integer division gives whole factors: a width of 2592 gives 2592/640 = 4
		    		  // and a 648-pixel-wide result. Any width under 640 gives 0, which the
		    		  // decoder treats as 1 (full size). The decoder rounds other factors down to
		    		  // a power of two, so 3 acts as 2.
		    		  float widthSampling = bmpFactoryOptions.outWidth/640;
		    		  bmpFactoryOptions.inJustDecodeBounds = false;
		    		  bmpFactoryOptions.inSampleSize = (int) widthSampling;
		    		  Timber.d("onPictureTaken() - Sample size = %s", bmpFactoryOptions.inSampleSize);
		    		  Bitmap bmpResized = BitmapFactory.decodeByteArray(data, 0, data.length, bmpFactoryOptions);
		    		  // Overwrites the empty temp file; the finally block closes the stream even
		    		  // if compress throws.
		    		  FileOutputStream fos = new FileOutputStream(imgFile);
		    		  try {
		    			  // Quality 100 re-encodes the downscaled bitmap with the least
		    			  // compression loss.
		    			  bmpResized.compress(Bitmap.CompressFormat.JPEG, 100, fos);
		    			  fos.flush();
		    		  } finally {
		    			  fos.close();
		    		  }
				      // Frees the pixel memory at once instead of waiting for garbage collection.
				      bmpResized.recycle();
				      
				      // Set only after a successful write. On any failure above, the path stays
				      // empty while imgFile still names the created file.
				      selectedImagePath = imgFile.getAbsolutePath();
		    	  } catch (Exception e){
		    		  e.printStackTrace();
		    	  }
		    	  // Runs even when the save failed, and before the EXIF edit.
		    	  sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imgFile)));
				  ExifInterface ei = new ExifInterface(imgFile.getAbsolutePath());
				  // The initial -1 matches no case, so no tag is then set. For the back camera in
				  // normal portrait the tag says rotate 90; the front camera uses 270 in that
				  // bucket.
				  switch (mOrientation) {         
					  case ORIENTATION_PORTRAIT_NORMAL: 
						  if (isFront) 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270));
						  else 			ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
						  break;
					  case ORIENTATION_PORTRAIT_INVERTED: 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270)); 	break;
					  case ORIENTATION_LANDSCAPE_NORMAL: 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL)); 		break;
					  case ORIENTATION_LANDSCAPE_INVERTED: 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)); 	break;
				  }
				  // Rewrites the file with the new tag. Any failure here or earlier is only
				  // printed, and the activity still finishes below.
				  ei.saveAttributes();
		      } catch (Exception e) { e.printStackTrace(); }
			  finish();
		  }
	  };
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.camera_activity);
		
		preview = (SurfaceView) 		findViewById(R.id.cameraView);
		cameraButton = (Button) 		findViewById(R.id.cameraButton);
		camCloseButton = (ImageView) 	findViewById(R.id.camCloseButton);
		camFlashLayout = (RelativeLayout) findViewById(R.id.camFlashLayout);
		camFlashImg = (ImageView) 		findViewById(R.id.camFlashImg);
		camFlashText = (TextView) 		findViewById(R.id.camFlashText);
		camTimerLayout = (RelativeLayout) findViewById(R.id.camTimerLayout);
		camTimerText = (TextView) 		findViewById(R.id.camTimerText);
		camTimerList = (ListView) 		findViewById(R.id.camTimerList);
		camOpenLocker = (ImageView) 	findViewById(R.id.camOpenLocker);
		camSwitch = (ImageView) 		findViewById(R.id.camSwitch);
		camFromGallery = (ImageView) 	findViewById(R.id.camFromGallery);
		camEffects = (ImageView) 		findViewById(R.id.camEffects);
		camTip = (TextView) 			findViewById(R.id.camTip);
		
		// The callback is registered before the surface exists, so surfaceChanged fires for it.
		previewHolder = preview.getHolder();
		previewHolder.addCallback(surfaceCallback);
		// The push-buffer type is what older platform versions need for a camera preview surface;
		// newer versions ignore it.
		previewHolder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		
		// Rows are filled with 1..20, and position 4 (value 5) is scrolled to so it matches the
		// default timerValue.
		timerAdapter = new TimerAdapter(this, R.layout.cam_timer_item_layout);
		camTimerList.setAdapter(timerAdapter);
		camTimerList.setTranscriptMode(ListView.TRANSCRIPT_MODE_DISABLED);
		camTimerList.setStackFromBottom(false);
		fillTimerList();
		camTimerList.setSelection(4);
		// Clears the static results of a previous run so that a caller never reads an old picture.
		imgFile = null; selectedImagePath = "";
		
		// Without extras neither branch runs, and the tip, timer and locker keep the visibility
		// set in the layout.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			boolean isForProfile = bundle.getBoolean("profile", false);
			if (isForProfile) {
				camTip.setVisibility(View.VISIBLE);
				// The tip shows for 3 s and then fades over 1 s; setFillAfter keeps it
				// transparent, though the view stays VISIBLE.
				Handler handler = new Handler(); 
				handler.postDelayed(new Runnable() {
					public void run() { 
						Animation fadeOut = new AlphaAnimation(1, 0);
	                    fadeOut.setDuration(1000);
	                    fadeOut.setFillAfter(true);
	                    camTip.startAnimation(fadeOut);
					} 
				}, 3000);
				// Profile shots hide the timer and show the private toggle; ordinary shots do the
				// reverse.
				camTimerLayout.setVisibility(View.GONE);
				camOpenLocker.setVisibility(View.VISIBLE);
			} else {
				camTip.setVisibility(View.GONE);
				camTimerLayout.setVisibility(View.VISIBLE);
				camOpenLocker.setVisibility(View.GONE);
			}
		}
		setListeners();
	}
	
	/**
	 * Adds the strings "1" to "20"; each row's position is its value minus one, which the
	 * adapter's click handler relies on.
	 */
	private void fillTimerList() {
		for (int i = 1; i <= 20; i++) {
			timerAdapter.add(String.valueOf(i));
		}
	}
	
	private void setListeners() {
		/************** hide timer list listener *******************/
		preview.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (camTimerList.isShown()) camTimerList.setVisibility(View.GONE);
			}
		});
		
		/************** take picture listener *******************/
		cameraButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Disabled so a second tap cannot start another capture. It is never re-enabled,
				// because the picture callback always finishes the activity.
				cameraButton.setEnabled(false);
			    camera.takePicture(null,null, mJpegCallback);
			}
		});
			     
		/******************** cam close listener ********************/
		camCloseButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		/******************** cam flash listener ********************/
		camFlashLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flash changes only for the back camera. Each tap steps auto → on → off → auto
				// and sets the label to the new mode; any other current mode matches no branch and
				// is set back unchanged.
				if (!isFront) {
					Camera.Parameters param = camera.getParameters();
					String flashMode = param.getFlashMode();
					if (Camera.Parameters.FLASH_MODE_AUTO.equals(flashMode)) {
						flashMode = Camera.Parameters.FLASH_MODE_ON;
						camFlashText.setText(getResources().getString(R.string.cam_flash_on));
					} 
					else if (Camera.Parameters.FLASH_MODE_ON.equals(flashMode)) {
						flashMode = Camera.Parameters.FLASH_MODE_OFF;
						camFlashText.setText(getResources().getString(R.string.cam_flash_off));
						
						// The on → off step releases and reopens the back camera and replays
						// surfaceChanged. Clearing cameraConfigured makes initPreview choose a
						// preview size for the new camera. The parameters read before the reopen
						// are then applied to it.
						camera.stopPreview();
						camera.release(); cameraConfigured = false;
						camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
						surfaceCallback.surfaceChanged(previewHolder, getWindowManager().getDefaultDisplay().getPixelFormat(), preview.getWidth(), preview.getHeight());
					}
					else if (Camera.Parameters.FLASH_MODE_OFF.equals(flashMode)) {
						flashMode = Camera.Parameters.FLASH_MODE_AUTO;
						camFlashText.setText(getResources().getString(R.string.cam_flash_auto));
					}
					param.setFlashMode(flashMode);
					camera.setParameters(param);
				}
			}
		}); 
		
		/******************** cam timer listener ********************/
		camTimerLayout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Toggles the list; picking a row or tapping the preview also hides it.
				if (camTimerList.isShown()) 	camTimerList.setVisibility(View.GONE);
				else 							camTimerList.setVisibility(View.VISIBLE);
			}
		});
		
		/******************** cam locker listener ********************/
		camOpenLocker.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Flips the static flag and shows its new value in a toast.
				isPrivate = !isPrivate;
				Utils.makeToast(CameraActivity.this, "private is %s icon change still needed", isPrivate);
			}
		}); 
		
		/******************* cam switch listener *******************/
		camSwitch.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Releases the held camera and clears cameraConfigured so that initPreview chooses
				// a preview size for the camera opened next.
				if (inPreview) camera.stopPreview();
    			camera.release(); cameraConfigured = false;
    			inPreview = false;
				
				// Opens the camera facing the other way and replays surfaceChanged so that
				// orientation, preview size and preview are set for it, then flips isFront.
				if (isFront) {
					camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
					surfaceCallback.surfaceChanged(previewHolder, getWindowManager().getDefaultDisplay().getPixelFormat(), preview.getWidth(), preview.getHeight());
					inPreview = true; isFront = false;
				} else {
					camera = Camera.open(CameraInfo.CAMERA_FACING_FRONT);
					surfaceCallback.surfaceChanged(previewHolder, getWindowManager().getDefaultDisplay().getPixelFormat(), preview.getWidth(), preview.getHeight());
					inPreview = true; isFront = true;
				}
			}
		});
		
		/*************** cam pick from gallery listener ***************/
		camFromGallery.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Asks for any image type through a content picker; the result arrives in
				// onActivityResult as SELECT_PICTURE.
				Intent intent = new Intent();
		        intent.setType("image/*");
		        intent.setAction(Intent.ACTION_GET_CONTENT);
		        startActivityForResult(intent, SELECT_PICTURE);
			}
		});
		
		/*********************** cam effects listener *********************/
		camEffects.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Utils.makeToast(CameraActivity.this, "Not yet implemented");
			}
		});
	}
	
	@SuppressLint("NewApi") @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	    super.onActivityResult(requestCode, resultCode, data);
	    if (resultCode == RESULT_OK) {
             if (requestCode == SELECT_PICTURE ||
                 requestCode == SELECT_PICTURE_KIT_KAT) {
            	 	Uri imageUri = data.getData();
                    
                    // FileUtils resolves the content URI to a path; the activity then finishes so
                    // the caller can read selectedImagePath.
                    selectedImagePath = FileUtils.getPath(getApplication(), imageUri);
                    
                    finish();
             }
             else if (requestCode == REQUEST_TAKE_PHOTO) {
            	 //refresh gallery by sending broadcast
     			sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(imgFile)));
     			//rotate picture
     			try {
     				// Rewrites imgFile's orientation tag. Unlike the picture callback, this table
     				// uses flip, transpose and transverse values for the front camera, and NORMAL,
     				// 180, 90 and 270 for the back camera. This branch does not finish the
     				// activity.
     				ExifInterface ei = new ExifInterface(imgFile.getAbsolutePath());
     				switch (mOrientation) {          
     					case ORIENTATION_PORTRAIT_NORMAL: 	if (isFront) 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_VERTICAL));
     														else 			ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_NORMAL)); 
     														break;
     					case ORIENTATION_PORTRAIT_INVERTED: if (isFront) 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_FLIP_VERTICAL));
     														else			ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_180)); 
     														break;
     					case ORIENTATION_LANDSCAPE_NORMAL: 	if (isFront) 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_TRANSPOSE));
     														else 			ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90)); 
     														break;
     					case ORIENTATION_LANDSCAPE_INVERTED:if (isFront) 	ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_TRANSVERSE));
     														else			ei.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_270)); 
     														break;
     				}
     				ei.saveAttributes();
     			} catch (Exception e) { e.printStackTrace(); }
     		}
	    }
	}                  
	
	@Override
	public void onResume() {
		super.onResume();
		// The listener is built once and reused; onResume enables it and onPause disables it.
		if (mOrientationEventListener == null) {
			mOrientationEventListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
				@Override
				public void onOrientationChanged(int orientation) {
					// Sorts the reading in degrees into buckets: [225,315) is landscape normal,
					// [135,225) portrait inverted and [45,135) landscape inverted. Everything
					// else, including 315..359, 0..44 and the unknown value -1, is portrait
					// normal. For example, 270 gives landscape normal.
					int oldOrientation = mOrientation;
			           if (orientation < 315 && orientation >= 45) {
			        	   if (orientation < 315 && orientation >= 225) {
			        		   // landscape normal
			        		   if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) mOrientation = ORIENTATION_LANDSCAPE_NORMAL; 
			        	   } else if (orientation < 225 && orientation >= 135) {
			        		   // portrait inverted
			        		   if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) mOrientation = ORIENTATION_PORTRAIT_INVERTED;
			        	   } else {
			        		   // landscape inverted
			        		   if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
			        	   }
			           } else {
			               // portrait normal
			        	   if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) mOrientation = ORIENTATION_PORTRAIT_NORMAL;
			           }
			           // Controls are animated only when the bucket changes, not on every sensor
			           // reading.
			           if (oldOrientation != mOrientation) changeRotation(mOrientation, oldOrientation);
				}
			};
		}
		// On a device that cannot detect orientation, mOrientation stays -1, so controls never
		// rotate and no EXIF tag is chosen.
		if (mOrientationEventListener.canDetectOrientation()) mOrientationEventListener.enable();
		
		// Reopens the camera released in onPause and drives surfaceChanged directly with the
		// view's current size, so the preview is configured and started for the new camera.
		if (isFront) {
			camera = Camera.open(CameraInfo.CAMERA_FACING_FRONT);
			surfaceCallback.surfaceChanged(previewHolder, getWindowManager().getDefaultDisplay().getPixelFormat(), preview.getWidth(), preview.getHeight());
			inPreview = true; isFront = true;
		} else {
			camera = Camera.open(CameraInfo.CAMERA_FACING_BACK);
			surfaceCallback.surfaceChanged(previewHolder, getWindowManager().getDefaultDisplay().getPixelFormat(), preview.getWidth(), preview.getHeight());
			inPreview = true;
		}
	}
 
	@Override
	public void onPause() {
		// stopPreview runs only when a preview is running, but release always runs so other apps
		// can use the camera. Setting camera to null makes surfaceChanged open a new one.
		if (inPreview)	camera.stopPreview();
		camera.release(); camera = null; cameraConfigured = false;
		inPreview = false;
		super.onPause();
		mOrientationEventListener.disable();
	}
	
	/**
	 * Gives the control rotation angles: landscape inverted -90, portrait normal 0, landscape
	 * normal 90, portrait inverted 180. Any other code, such as the initial -1, gives 0.
	 */
	private int getDegrees(int orientation) {
		int rotationValue = 0;
		switch (orientation) {
			case ORIENTATION_LANDSCAPE_INVERTED:		rotationValue = -90;
														break;
			case ORIENTATION_PORTRAIT_NORMAL:			rotationValue = 0;
														break;
			case ORIENTATION_LANDSCAPE_NORMAL:			rotationValue = 90;
														break;
			case ORIENTATION_PORTRAIT_INVERTED:			rotationValue = 180;
														break;
		}
		return rotationValue;
	}
	
	/**
	 * Turns the eight controls from the old bucket's angle to the new one's over 500 ms and holds
	 * the end angle.
	 */
	private void changeRotation(int newOrientation, int oldOrientation) {
		int fromDegree = getDegrees(oldOrientation); int destDegree = getDegrees(newOrientation);
		// -90 and 180 are 270 degrees apart, so one end is shifted by -360 to take the 90-degree
		// way: -90 → 180 becomes -90 → -180, and 180 → -90 becomes -180 → -90. All other pairs are
		// at most 180 degrees apart and are used as they are.
		if (fromDegree == -90 && destDegree == 180) destDegree = -180;
		else if (fromDegree == 180 && destDegree == -90) fromDegree = -180;
		// Each view gets its own animation instance, and every animation pivots on the view's
		// centre.
		RotateAnimation rotateAnim1 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim1.setDuration(500); rotateAnim1.setFillAfter(true);
		RotateAnimation rotateAnim2 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim2.setDuration(500); rotateAnim2.setFillAfter(true);			
		RotateAnimation rotateAnim3 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim3.setDuration(500); rotateAnim3.setFillAfter(true);			
		RotateAnimation rotateAnim4 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim4.setDuration(500); rotateAnim4.setFillAfter(true);			
		RotateAnimation rotateAnim5 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim5.setDuration(500); rotateAnim5.setFillAfter(true);			
		RotateAnimation rotateAnim6 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim6.setDuration(500); rotateAnim6.setFillAfter(true);			
		RotateAnimation rotateAnim7 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim7.setDuration(500); rotateAnim7.setFillAfter(true);			
		RotateAnimation rotateAnim8 = new RotateAnimation(fromDegree, destDegree, Animation.RELATIVE_TO_SELF,0.5f, Animation.RELATIVE_TO_SELF,0.5f);
		rotateAnim8.setDuration(500); rotateAnim8.setFillAfter(true);			
		camFlashImg.startAnimation(rotateAnim1); camFlashText.startAnimation(rotateAnim2);
		camTimerLayout.startAnimation(rotateAnim3); camSwitch.startAnimation(rotateAnim4);
		camFromGallery.startAnimation(rotateAnim5); camEffects.startAnimation(rotateAnim6);
		camOpenLocker.startAnimation(rotateAnim7); camCloseButton.startAnimation(rotateAnim8);
	}
	
	/**
	 * Returns the supported preview size with the largest area that fits within width × height on
	 * the same axes, or null if none fits; on equal areas the earlier size is kept. For example, a
	 * 1080×1920 portrait surface rejects 1920×1080 and 1280×720 as too wide and takes 640×480.
	 */
	private Camera.Size getBestPreviewSize(int width, int height, Camera.Parameters parameters) {
		Camera.Size result = null;
		for (Camera.Size size : parameters.getSupportedPreviewSizes()) {
			if (size.width <= width && size.height <= height) {
				if (result == null) {
					result = size;
				} else {
					int resultArea = result.width * result.height;
					int newArea = size.width * size.height;
					if (newArea > resultArea) result = size;
				}
			}
		}
		return result;
	}

	@SuppressWarnings("deprecation")
	private void initPreview(int width, int height) {
		// Without a camera nothing is configured here, and startPreview stays a no-op.
		if (camera != null && previewHolder.getSurface() != null) {
			try { camera.setPreviewDisplay(previewHolder); }
			catch (Throwable t) { }
			// cameraConfigured is cleared whenever the camera is released, so every camera opened
			// gets a preview size chosen here once.
			if (!cameraConfigured) {
				Camera.Parameters parameters = camera.getParameters();
				Camera.Size size = getBestPreviewSize(width, height, parameters);
				// A null size leaves cameraConfigured false, so startPreview starts nothing and
				// the next surfaceChanged tries again.
				if (size != null) {
					parameters.setPreviewSize(size.width, size.height);
					camera.setParameters(parameters);
					cameraConfigured = true;
				}
			}
        }
	}
	
	private void startPreview() {
		if (cameraConfigured && camera != null) {
			camera.startPreview();
			// isFront is left as it is: the system calls surfaceChanged with either camera open.
			inPreview = true;
		}
	}
	
	/**
	 * Shared by initPreview and startPreview. Every path here that releases the camera clears it:
	 * onPause, the switch button and the flash on → off step.
	 */
	private boolean cameraConfigured = false;
	/**
	 * Position highlighted in the timer list; after a pick it equals timerValue - 1.
	 */
	private int	timerSelectedItem=4;
	
	/*********************************  holder for timer list ************************************/
	class ViewHolder {
		public TextView camTimerItemText;
		public RelativeLayout camTimerItemLayout;
	}
	
	/*********************************  timer list adapter ************************************/
	private List<String> timerList = new ArrayList<String>();
	public class TimerAdapter extends ArrayAdapter<String> {
		public TimerAdapter(Context context, int textViewResourceId) {
	            super(context, textViewResourceId);
	    }
	    /**
	     * Appends to both lists so that getCount and the superclass agree on the items.
	     */
	    public void add(String object) {
	            timerList.add(object);
	            super.add(object);
	            notifyDataSetChanged();//calls getView() for each element of the list
	    }
	    public int getCount() {
	        return timerList.size();
	    }
	    public long getItemId(int position) {
	        return position;
	    }
	    /**
	     * Inflates a new row on every call without reusing convertView, and attaches a click
	     * handler that reads that row's own text.
	     */
	    public View getView(int position, View convertView, final ViewGroup parent) {
	    	View row;
	        final String str = timerList.get(position);
	        final ViewHolder viewHolder = new ViewHolder();
	        LayoutInflater inflater = (LayoutInflater) this.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        row = inflater.inflate(R.layout.cam_timer_item_layout, parent, false);

	        viewHolder.camTimerItemText = (TextView) row.findViewById(R.id.camTimerItemText);
	        viewHolder.camTimerItemText.setText(str);
	        
	        viewHolder.camTimerItemLayout = (RelativeLayout) row.findViewById(R.id.camTimerItemLayout);
	        viewHolder.camTimerItemLayout.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The row's text is the number itself, so parsing it gives the chosen value.
					// The redraw that follows moves the highlight to the picked row.
					timerValue = Integer.valueOf(viewHolder.camTimerItemText.getText().toString());
					camTimerText.setText(String.valueOf(timerValue));
					camTimerList.setVisibility(View.GONE);
					timerSelectedItem = timerValue-1;
					notifyDataSetChanged();
				}
			});

	        row.setTag(viewHolder);
	        // The selected row gets a resource colour, and every other row is explicitly set
	        // transparent, because rows are recoloured on each redraw.
	        if (position == timerSelectedItem)	viewHolder.camTimerItemLayout.setBackgroundColor(getResources().getColor(R.color.cam_timer_list_selected));
	        else 								viewHolder.camTimerItemLayout.setBackgroundColor(getResources().getColor(android.R.color.transparent));
	        
	        return row;
	    }
	}
	
}
