/*
 * Wraps camera capture behind a single lazily created instance held in self, reached through
 * private static synchronized methods so every step runs under the class lock. The expected order
 * is init, which picks a Camera2 or Camera1 enumerator, then optional resolution and availability
 * queries, then start, which builds a capturer for the requested facing, an EGL context and a
 * surface texture helper and hands the helper to native code, then stop and finally release.
 * Query, start, stop and switch calls return false when no instance exists.
 */
package com.belrito.bmeintegration.capturer;

import android.content.Context;

import com.belrito.bmeintegration.common.EglBase;
import com.belrito.core.Logger;

import java.util.List;

public class BMEVideoCapturer  {
    
    /**
     * Option codes shared by every camera-selection method; any other value selects no camera.
     */
    private static final int CameraOption_FRONT_CAMERA = 0;
    private static final int CameraOption_BACK_CAMERA = 1;
    
    private VideoCapturer videoCapturer = null;
    private CameraEnumerator enumerator = null;    
    private EglBase rootEglBase = null;
    private SurfaceTextureHelper surHelper = null;
    
    private static String TAG = "BMEVideoCapturer";
    /**
     * Created by initBmeVideoCapturer and cleared by releaseBmeVideoCapturer; all access goes
     * through the synchronized static methods.
     */
    private static BMEVideoCapturer self = null;
    
    private BMEVideoCapturer()    
    {        
    }   
        
    /**
     * The instance is created even when context is null, but then false is returned and it has no
     * enumerator. The Object parameter is cast to Context.
     */
    private static synchronized boolean initBmeVideoCapturer(Object context)
    {
        if (self == null)
        {
            self = new BMEVideoCapturer();
        }
        
        if(context == null){
            return false;
        } else{
            return self.createEnumerator((Context)context);
        }
    }
    
    /**
     * Frees the EGL context and enumerator and drops the instance, returning true when there was
     * none. It does not touch the capturer or surface helper, which stopCapturingVideo disposes,
     * so stop comes first.
     */
    private static synchronized boolean releaseBmeVideoCapturer()
    {
        boolean releaseVideoCapturerRet = true;
        
        if (self == null)
        {
            Logger.debug(TAG, "Video capturer already stopped");
        }
        else
        {
            releaseVideoCapturerRet = self.releaseEnumerator();
        }
        self = null;
        return releaseVideoCapturerRet;
    }
    
    /**
     * Returns true whenever the instance exists; whether a camera was found shows only in whether
     * resolution was filled.
     */
    private static synchronized boolean getMaxSupportedCapturerResolution(int cameraOption, int [] resolution)
    {
        assert(self != null);
        if (self != null)
        {
            self.getMaxSupportedResolution(cameraOption, resolution);
            return true;
        }
        else
        {
            return false;
        }
    }
    
    private static synchronized boolean startCapturingVideo(Object context, long videoSourceToCreate, int cameraOption, int captureWidth, int captureHeight, int captureFramerate)
    {
        
        // assert is off unless enabled at runtime, so the if below is what rejects non-positive
        // sizes or frame rates.
        assert((captureWidth > 0) && (captureHeight > 0) && (captureFramerate > 0)); //any of those should not be 0 in order to work
        
        boolean startCapturingVideoRet = false;
        if(self != null && (captureWidth > 0) && (captureHeight > 0) && (captureFramerate > 0))
        {
            startCapturingVideoRet = self.startVideoSource((Context)context, videoSourceToCreate, cameraOption, captureWidth, captureHeight, captureFramerate);
        }
        return startCapturingVideoRet;
    }
    
    private static synchronized boolean stopCapturingVideo()
    {
        boolean stopCapturingVideoRet = false;
        if(self != null)
        {
            stopCapturingVideoRet = self.stopVideoSource();
        }
        return stopCapturingVideoRet;
    }
    
    /**
     * Returns true whenever the instance exists, even if the capturer is not a camera and nothing
     * switched.
     */
    private static synchronized boolean switchCamera()
    {
        boolean switchCameraRet = false;
        if(self != null)
        {
            self.switchCameraInternal();
            switchCameraRet = true;
        }
        
        return switchCameraRet;
    }
    
    private static synchronized boolean isCameraOptionAvailable(int cameraOption)
    {
        boolean isCameraAvailableRet = false;
        if(self != null)
        {
            isCameraAvailableRet = self.isCameraAvailable(cameraOption);
        }
        return isCameraAvailableRet;
    }
    
    private boolean createEnumerator(Context context)
    {
        boolean retVal = true;
        
        // Camera2 is used when the context reports support for it, otherwise the Camera1
        // enumerator.
        if (Camera2Enumerator.isSupported(context)) 
        {
            Logger.debug(TAG, "Creating capturer using camera2 API.");
            enumerator = new Camera2Enumerator(context);
        }
        else
        {
            Logger.debug(TAG, "Creating capturer using camera1 API.");
            enumerator = new Camera1Enumerator(false);
        }
        
        if (enumerator == null)
        {
            retVal = false;
        }
        
        return retVal;
    }
    
    private boolean releaseEnumerator()
    {
        // The EGL context is created lazily by createCapturer and kept across starts, so it is
        // released only here.
        if (rootEglBase != null)
        {
            rootEglBase.release();
        }
        rootEglBase = null;
        enumerator = null;
        
        return true;
    }
    
    
    
    
    private boolean createCapturer(Context context, long videoSourceToCreate, int cameraOption)
    {
        boolean isAndroidVideoTrackSourceCreated = false;
        
        
        VideoCapturer tempVideoCapturer = createCameraCapturer(enumerator, cameraOption);
        if (tempVideoCapturer == null)
        {
            isAndroidVideoTrackSourceCreated = false;
        }
        else
        {            
            // The EGL context is reused across start calls, while a new surface texture helper is
            // created on every call and replaces the one in surHelper.
            if (rootEglBase == null)
            {
                rootEglBase = EglBase.create();
            }
            // The observer is built from the videoSourceToCreate handle and given to the capturer
            // in initialize.
            VideoCapturer.CapturerObserver capturerObserver = new VideoCapturer.AndroidVideoTrackSourceObserver(videoSourceToCreate);

            surHelper = SurfaceTextureHelper.create("Surface Texture Helper Thread", rootEglBase.getEglBaseContext());
            tempVideoCapturer.initialize(surHelper, context, capturerObserver);
            videoCapturer = tempVideoCapturer;
            isAndroidVideoTrackSourceCreated = true;
        }
        
        return isAndroidVideoTrackSourceCreated;
    }
    
    /**
     * Picks one camera, then writes its largest format by pixel area into resolution as width,
     * height and maximum frame rate. Example: formats 640x480 at 30, 1280x720 at 30 and 720x1280
     * at 15 have areas 307200, 921600 and 921600; the comparison uses <=, so the later tie wins
     * and resolution becomes 720, 1280, 15.
     */
    private boolean getMaxSupportedResolution(int cameraOption, int [] resolution)
    {
        boolean getMaxSupportedResolutionerRet = true;
        int maxWidth = 0;
        int maxHeight = 0;
        int maxFramerate = 0;
        
        String selectedCamName = null;
        String[] names;
        
        // With no break, the loop keeps the last back-facing name, not the first.
        if (cameraOption == CameraOption_BACK_CAMERA)
        {
            names = getListWithAvailableDevices();        
            for (String name : names)
            {
                if (enumerator.isBackFacing(name))
                {
                    selectedCamName = name;
                }
            }
        }            
                        
        // Front cameras are searched when requested or when no back camera exists; again the last
        // match wins.
        if (cameraOption == CameraOption_FRONT_CAMERA || selectedCamName == null) //take front cam if back cam is not available
        {            
            names = getListWithAvailableDevices();
            
            for (String name : names) {
                if (enumerator.isFrontFacing(name)) {
                    selectedCamName = name;
                }
            }
        }
        
        
        // With no camera at all, resolution is left untouched.
        if (selectedCamName == null) {
            getMaxSupportedResolutionerRet = false;
            Logger.error(TAG, "The device doesn't have any cameras");
        }
        else
        {
            assert (enumerator != null);
            assert(resolution != null && (resolution.length == 3));
            if (enumerator != null) 
            {
                List<CameraEnumerationAndroid.CaptureFormat> capturerFormatList = enumerator.getSupportedFormats(selectedCamName);
                               
                if (capturerFormatList.size()  > 0)
                {
                   for (int i = 0; i < capturerFormatList.size(); i++)
                   {
                       
                       if ((maxWidth * maxHeight) <= (capturerFormatList.get(i).width * capturerFormatList.get(i).height))
                       {
                           maxWidth = capturerFormatList.get(i).width;
                           maxHeight = capturerFormatList.get(i).height;
                           maxFramerate = capturerFormatList.get(i).framerate.max;
                       }
                       
                   }
                } 
                else 
                {
                    //shouldnt happen
                    assert(false);
                    getMaxSupportedResolutionerRet = false;
                }

            } 
            else 
            {
                //shouldnt happen
                assert(false);
                getMaxSupportedResolutionerRet = false;
            }
        
            // A missing or wrongly sized array is skipped, even when the result stays true.
            if (resolution != null && (resolution.length == 3))
            { 
                resolution[0] = maxWidth;
                resolution[1] = maxHeight;
                resolution[2] = maxFramerate;
            }
        }
        
        return getMaxSupportedResolutionerRet;        
    }
    
    private String[] getListWithAvailableDevices()
    {
        assert(enumerator != null);
        String[] deviceNameList = (enumerator != null) ? enumerator.getDeviceNames() : null;
        return deviceNameList;
    }
    
    /**
     * Returns the capturer for the first device facing the requested way whose createCapturer call
     * gives non-null, skipping those that return null; unknown options yield null. No events
     * handler is attached.
     */
    private VideoCapturer createCameraCapturer(CameraEnumerator enumerator, int cameraOption) {
        int counter = 0;
        
        final String[] deviceNames = enumerator.getDeviceNames();
        
        switch (cameraOption)
        {
        case CameraOption_BACK_CAMERA:
            int deviceNamesLength = deviceNames.length;
            for (counter = 0 ; counter < deviceNamesLength ; counter++)
            {
                String deviceName = deviceNames[counter];
                if (enumerator.isBackFacing(deviceName)) {
                    
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, /* eventsHandler */ null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            break;
            
        case CameraOption_FRONT_CAMERA:
            deviceNamesLength = deviceNames.length;
            for (counter = 0 ; counter < deviceNamesLength ; counter++)
            {
                String deviceName = deviceNames[counter];
                if (enumerator.isFrontFacing(deviceName)) {
                    
                    CameraVideoCapturer videoCapturer = enumerator.createCapturer(deviceName, /* eventsHandler */ null);
                    if (videoCapturer != null) {
                        return videoCapturer;
                    }
                }
            }
            break;
            
        default:
            return null;
        }
        
        return null;
    }
    
    private static native void setTextureHelper(Object helper);

    
    private boolean startVideoSource(Context context, long videoSourceToCreate, int cameraOption, int captureWidth, int captureHeight, int captureFramerate)
    {
        boolean isVideoSourceStartedRet = false;
        
        // createCapturer must succeed before startCapture; the helper is passed to native code
        // only after capture starts.
        if ( (createCapturer(context, videoSourceToCreate, cameraOption))  && (videoCapturer !=  null) )
        {
            videoCapturer.startCapture(captureWidth, captureHeight, captureFramerate);            
            setTextureHelper(surHelper);
            isVideoSourceStartedRet = true;
        }

        return isVideoSourceStartedRet;
    }
    
    /**
     * If stopCapture is interrupted the result is false and the capturer is neither disposed nor
     * cleared, but the surface helper is still torn down.
     */
    private boolean stopVideoSource()
    {
        boolean stopVideoSourceRet = true;
        
        if (videoCapturer != null)
        {
            try {
                videoCapturer.stopCapture();
                videoCapturer.dispose();
                videoCapturer = null;
            } catch (InterruptedException e) {
                stopVideoSourceRet = false;
            }
        }
        
        if (surHelper != null)
        {
            // The native side is given null first, so the helper handed over at start is withdrawn
            // before it is disposed.
            setTextureHelper(null);
            surHelper.dispose();
            surHelper = null;
        }
        
        return stopVideoSourceRet;
    }
    
    /**
     * Only a CameraVideoCapturer can switch; switchCamera gets no result handler, so its outcome
     * is not passed back.
     */
    private void switchCameraInternal()
    {
        
        CameraVideoCapturer cameraCapturer = null;
        if (videoCapturer instanceof CameraVideoCapturer) {
            
            if (videoCapturer == null) {
                Logger.error(TAG, "Failed to switch camera.");
            } else
            {
                Logger.debug(TAG, "Switch camera");
                cameraCapturer = (CameraVideoCapturer) videoCapturer;
                cameraCapturer.switchCamera(null);
            }
        }
        else{
            Logger.debug(TAG, "Will not switch camera, video caputurer is not a camera");
        }
    }

    /**
     * Reports whether any device faces the requested way; the inner break stops at the first
     * match, and any other option yields false.
     */
    private boolean isCameraAvailable(int cameraOption)
    {
        boolean isCameraAvailableRet = false;
        int counter = 0;
        
        final String[] deviceNames = enumerator.getDeviceNames();
        
        switch (cameraOption)
        {
        case CameraOption_BACK_CAMERA:
            int deviceNamesLength = deviceNames.length;
            for (counter = 0 ; counter < deviceNamesLength ; counter++)
            {
                String deviceName = deviceNames[counter];
                if (enumerator.isBackFacing(deviceName)) {
                    
                    isCameraAvailableRet = true;
                    break;
                }
            }
            break;
            
        case CameraOption_FRONT_CAMERA:
            deviceNamesLength = deviceNames.length;
            for (counter = 0 ; counter < deviceNamesLength ; counter++)
            {
                String deviceName = deviceNames[counter];
                if (enumerator.isFrontFacing(deviceName)) {
                    
                    isCameraAvailableRet = true;
                    break;
                }
            }
            break;
            
        default:
            break;
        }
        
        return isCameraAvailableRet;
    }
}
