package com.torverel.ivorysdk.core;

import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Shows the native ImGui debug overlay in a translucent GLSurfaceView laid over the content. The
 * renderer only hands each surface event and frame to native code.
 */
public class IvoryDebugFragment extends Fragment implements GLSurfaceView.Renderer {

    /**
     * The fragment whose surface currently exists, or null.
     */
    public static IvoryDebugFragment instance = null;

    private GLSurfaceView _glSurfaceView = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        _glSurfaceView = new GLSurfaceView(inflater.getContext());
        _glSurfaceView.setEGLContextClientVersion(2);
        _glSurfaceView.setEGLConfigChooser(8, 8, 8, 8, 16, 0);
        _glSurfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        _glSurfaceView.setZOrderOnTop(true);
        _glSurfaceView.setRenderer(this);
        instance = this;
        return _glSurfaceView;
    }

    @Override
    public void onResume()
    {
        super.onResume();
        _glSurfaceView.onResume();
    }

    @Override
    public void onPause()
    {
        _glSurfaceView.onPause();
        super.onPause();
    }

    @Override
    public void onDestroyView()
    {
        instance = null;
        _glSurfaceView = null;
        super.onDestroyView();
    }

    /**
     * Places the surface at (x, y) and sizes it to w by h, all in pixels.
     */
    public void SetGLSurfaceViewRect(float x, float y, float w, float h)
    {
        if(_glSurfaceView != null)
        {
            _glSurfaceView.setLayoutParams(new FrameLayout.LayoutParams((int)w, (int)h));
            _glSurfaceView.setX(x);
            _glSurfaceView.setY(y);
        }
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
        OnSurfaceCreatedNative();
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
        OnSurfaceChangedNative(width, height);
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        OnDrawFrameNative();
    }

    private native void OnSurfaceCreatedNative();
    private native void OnSurfaceChangedNative(int width, int height);
    private native void OnDrawFrameNative();
}
