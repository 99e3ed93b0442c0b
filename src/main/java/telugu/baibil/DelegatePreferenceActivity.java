package telugu.baibil;

import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Gives a PreferenceActivity the support library delegate's action bar, menus and content handling
 * by passing each lifecycle and content call on to it.
 */
public abstract class DelegatePreferenceActivity extends PreferenceActivity {
    
    private android.support.v7.app.e delegate;
    
    /**
     * The delegate is created lazily, on first use.
     */
    private android.support.v7.app.e getDelegate() {
        if (delegate == null) {
            delegate = android.support.v7.app.e.a(this, null);
        }
        
        return delegate;
    }
    
    public android.support.v7.app.a_2 getSupportActionBar() {
        return getDelegate().a();
    }
    
    @Override
    public void addContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().b(view, params);
    }

    @Override
    public MenuInflater getMenuInflater() {
        return getDelegate().b();
    }

    @Override
    public void invalidateOptionsMenu() {
        getDelegate().f();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        getDelegate().a(newConfig);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The delegate is called before super.onCreate so it is set up before the framework builds
        // the window.
        getDelegate().h();
        getDelegate().a(savedInstanceState);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected void onDestroy() {
        // super.onDestroy runs first, then the delegate is torn down.
        super.onDestroy();
        getDelegate().g();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        getDelegate().b(savedInstanceState);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        getDelegate().e();
    }

    @Override
    protected void onStop() {
        super.onStop();
        getDelegate().d();
    }

    @Override
    protected void onTitleChanged(CharSequence title, int color) {
        super.onTitleChanged(title, color);
        getDelegate().a(title);
    }

    /**
     * Each setContentView overload goes to the delegate instead of the framework so the support
     * layout wraps the content.
     */
    @Override
    public void setContentView(int layoutResID) {
        getDelegate().b(layoutResID);
    }

    @Override
    public void setContentView(View view) {
        getDelegate().a(view);
    }

    @Override
    public void setContentView(View view, ViewGroup.LayoutParams params) {
        getDelegate().a(view, params);
    }
}
