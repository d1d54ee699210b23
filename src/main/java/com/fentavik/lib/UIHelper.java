/*
 * Static helpers that look up Android views by id under an Activity or a parent View and then
 * change them: visibility (at once or animated), text, images, checks, progress, size, margins and
 * listeners, plus dialogs, toasts, unit conversion and a debug marker. Most overloads resolve the
 * id with findViewById and forward to a View-taking variant, and many of these return quietly on a
 * null view or a view of the wrong type, so ids absent from the current layout are tolerated.
 * Image ids go through getResourceByAttrib, so either a drawable id or a theme attribute that
 * references one is accepted. The only shared mutable state is the red-marker paint, rectangle,
 * flag and gap used by drawRedMarker.
 */
package com.fentavik.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources.Theme;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.safedk.android.utils.Logger;
import com.dorsaza.radarnow.util.appcontext.App;
import com.dorsaza.radarnow.util.concurrent.ThreadUtils;

public class UIHelper {

    public static void showView(Activity act, int id, boolean show) {
        showView(act.findViewById(id), show);
    }

    public static void showView(View parent, int id, boolean show) {
        View view = parent.findViewById(id);
        showView(view, show);
    }

    /**
     * Hides with GONE, so the view also gives up its layout space; showViewOrInvisible keeps the
     * space instead.
     */
    public static void showView(View view, boolean show) {
        if (view != null) {
            view.setVisibility(show ? View.VISIBLE : View.GONE);
        }
    }

    public static void showViewOrInvisible(Activity act, int id, boolean show) {
        View v = act.findViewById(id);
        if (v != null) {
            v.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        }
    }


    public static boolean isVisible(Activity act, int id) {
        return isVisible(act.findViewById(id));
    }

    /**
     * Only VISIBLE counts as visible; INVISIBLE, GONE and a missing view all give false.
     */
    public static boolean isVisible(View view) {
        if (view == null) {
            return false;
        }
        return view.getVisibility() == View.VISIBLE;
    }

    public static void showAnimated(final View view, final boolean show) {
        showAnimated(view, show, null);
    }

    public static void showAnimated(final View view, final boolean show, Runnable afterAnimation) {
        showAnimated(view, show, android.R.anim.fade_in, android.R.anim.fade_out, afterAnimation);
    }

    public static void showAnimated(Activity act, int id, boolean show) {
        showAnimated(act, id, show, android.R.anim.fade_in, android.R.anim.fade_out);
    }

    public static void showAnimated(View parent, int id, boolean show) {
        if (parent == null) return;
        showAnimated(parent.findViewById(id), show, android.R.anim.fade_in, android.R.anim.fade_out, null);
    }

    public static void showAnimated(Activity act, int id, boolean show, int anim_in, int anim_out) {
        View view = act.findViewById(id);
        showAnimated(view, show, anim_in, anim_out, null);
    }

    /**
     * Animates between VISIBLE and GONE with the given animation resources. When the view is
     * already in the requested state it returns at once, and afterAnimation does not run in that
     * case.
     */
    public static void showAnimated(final View view, final boolean show, int anim_in, int anim_out, Runnable afterAnimation) {
        if (view == null) return;
        boolean isVisible = isVisible(view);
        if (show == isVisible) return; // do nothing

        final int finalVisibility = show ? View.VISIBLE : View.GONE;
        int anim = show ? anim_in : anim_out;

        // A view being shown is made VISIBLE before the animation starts, so the fade-in is drawn.
        // A view being hidden stays VISIBLE until onAnimationEnd, so the fade-out is drawn.
        if (show) {
            view.setVisibility(View.VISIBLE);
        }

        Animation animation = AnimationUtils.loadAnimation(App.context(), anim);
        animation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // The final visibility is set only when the animation ends. During a fade-out,
                // isVisible still reports true, so a second hide call in that time starts another
                // fade-out.
                view.setVisibility(finalVisibility);
                if (afterAnimation != null) {
                    afterAnimation.run();
                }
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        view.startAnimation(animation);
    }

    public static void setProgress(Activity act, int id, int progress) {
        if (act == null) return;
        ProgressBar pbar = (ProgressBar) act.findViewById(id);
        if (pbar == null) return;
        pbar.setProgress(progress);
    }

    public static void setProgress(View v, int progress) {
        if (v != null && v instanceof ProgressBar) {
            ProgressBar pbar = (ProgressBar) v;
            pbar.setProgress(progress);
        }
    }

    public static void setProgress(View parent, int id, int progress) {
        if (parent == null) return;
        View v = parent.findViewById(id);
        // A missing id gives null, which the cast passes through and setProgress(View, int) then
        // ignores.
        ProgressBar pbar = (ProgressBar) v;
        setProgress(pbar, progress);
    }

    /**
     * The dialog returned by the String overload is discarded here.
     */
    public static void showYesNoQuestion(Activity activity, int messageID, int titleID, Runnable runOnYes, Runnable runOnNo) {
        String message = ThisApp.string(messageID);
        String title = ThisApp.string(titleID);
        showYesNoQuestion(activity, message, title, runOnYes, runOnNo);
    }

    public static AlertDialog showYesNoQuestion(Activity activity, String message, String title, final Runnable runOnYes, final Runnable runOnNo) {
        return showYesNoQuestion(activity, message, title, runOnYes, runOnNo, null);
    }

    /**
     * Cancelling the dialog runs runOnNo just like the negative button, so runOnNo also acts as
     * the dismiss handler. A null Runnable makes its button only close the dialog.
     */
    public static AlertDialog showYesNoQuestion(Activity activity, String message, String title, final Runnable runOnYes, final Runnable runOnNo, MessageDialogParams params) {
        // A null params falls back to the default yes and no labels of MessageDialogParams.
        if (params == null) {
            params = new MessageDialogParams();
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(title)
                .setMessage(message)
                .setPositiveButton(params.getYesTitle(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (runOnYes != null) {
                            runOnYes.run();
                        }
                    }
                })
                .setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        if (runOnNo != null) {
                            runOnNo.run();
                        }
                    }
                })
                .setNegativeButton(params.getNoTitle(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (runOnNo != null) {
                            runOnNo.run();
                        }
                    }
                })
                .create();

        // builder.show() can throw, for instance when the activity's window is gone. The error is
        // logged and null is returned, so callers must handle a null dialog.
        try {
            AlertDialog dialog = builder.show();
            UIDialogs.supportHTMLinDialog(dialog, message);
            return dialog;
        } catch (Exception e) {
            MightyLog.i("Error showing message box: " + e.getMessage());
            return null;
        }
    }


    /**
     * Can be called from any thread. Off the UI thread it re-posts the same call through
     * ThisApp.handler() and returns at once, so the dialog appears later.
     */
    public static void showMessage(final Activity activity, final String msg, final String title, final Runnable runnable) {
        if (!ThreadUtils.isUiThread()) {
            ThisApp.handler().post(new Runnable() {
                @Override
                public void run() {
                    showMessage(activity, msg, title, runnable);
                }
            });
            return;
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(msg)
                .setPositiveButton(Rx.r().title_ok_id(), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        if (runnable != null) {
                            runnable.run();
                        }
                    }
                });
        // A failure to show is only logged; the OK runnable then never runs.
        try {
            UIDialogs.supportHTMLinDialog(builder.show(), msg);
        } catch (Exception e) {
            MightyLog.i("Error showing message box: " + e.getMessage());
        }
    }

    /**
     * Button labels for showYesNoQuestion. The fields are public and can be set directly; the
     * getters return them unchanged.
     */
    public static class MessageDialogParams {
        /**
         * The field initializers run for every new instance before a constructor body, and the
         * two-argument constructor then overwrites them.
         */
        public String yesString = Rx.string(Rx.r().title_yes_id());
        public String noString = Rx.string(Rx.r().title_no_id());

        public MessageDialogParams() {
        }

        public MessageDialogParams(String yesString, String noString) {
            this.yesString = yesString;
            this.noString = noString;
        }

        public String getYesTitle() {
            return yesString;
        }

        public String getNoTitle() {
            return noString;
        }
    }


    /**
     * Uses the application context, so a toast needs no activity. In the int overloads the message
     * is a string resource id.
     */
    public static void toast(int message, int duration) {
        Toast.makeText(App.context(), message, duration).show();
    }

    public static void toast(String message, int duration) {
        Toast.makeText(App.context(), message, duration).show();
    }

    /**
     * Both single-argument forms default to Toast.LENGTH_LONG.
     */
    public static void toast(int message) {
        toast(message, Toast.LENGTH_LONG);
    }

    public static void toast(String message) {
        toast(message, Toast.LENGTH_LONG);
    }

    /**
     * The int is converted to a String before forwarding to setText(View, int, String).
     */
    public static void setText(View parent, int id, int textResId) {
        setText(parent, id, Rx.string(textResId));
    }

    /**
     * The text goes on parent itself, not on a child, so parent must be a TextView.
     */
    public static void setText(View parent, int textResId) {
        setText(parent, Rx.string(textResId));
    }

    public static void setText(View parent, int id, String text) {
        if (parent == null) return;
        View view = parent.findViewById(id);
        setText(view, text);
    }

    public static void setText(Activity activity, int id, int textResId) {
        setText(activity, id, Rx.string(textResId));
    }

    public static void setText(Activity activity, int id, String text) {
        View view = activity.findViewById(id);
        if (view == null) return;
        if (!(view instanceof TextView)) return;
        TextView tv = (TextView) view;
        tv.setText(text);
    }

    /**
     * Accepts a CharSequence, so styled text such as a Spanned can be set, not just plain strings.
     */
    public static void setText(Activity activity, int id, CharSequence text) {
        View view = activity.findViewById(id);
        if (view == null) return;
        if (!(view instanceof TextView)) return;
        TextView tv = (TextView) view;
        tv.setText(text);
    }

    /**
     * Unlike the Activity overloads there is no type check, so a non-null view must be a TextView.
     */
    public static void setText(View view, String text) {
        if (view == null) return;
        TextView tv = (TextView) view;
        tv.setText(text);
    }

    /**
     * A positive id is first resolved as a possible theme attribute using this view's theme. Zero
     * or negative ids are passed on unchanged, and 0 clears the image.
     */
    public static void setImage(Activity activity, int id, int imageResId) {
        View view = activity.findViewById(id);
        if (view == null) return;
        if (!(view instanceof ImageView)) return;

        if (imageResId > 0) {
            imageResId = getResourceByAttrib(view, imageResId);
        }
        ImageView img = (ImageView) view;
        setImage(img, imageResId);
    }

    public static void setImage(View parent, int id, int imageResId) {
        View view = parent.findViewById(id);
        if (view == null) return;
        if (!(view instanceof ImageView)) return;
        if (imageResId > 0) {
            // Here the attribute is resolved against parent's theme, not the found view's.
            imageResId = getResourceByAttrib(parent, imageResId);
        }
        ImageView img = (ImageView) view;
        setImage(img, imageResId);
    }

    public static void setImage(ImageView img, int imageResId) {
        if (img == null) return;
        img.setImageResource(imageResId);
    }

    /**
     * Returns the ImageView that was updated, or null when the id is missing or not an ImageView.
     */
    public static View setImageBitmap(Activity activity, int id, Bitmap bm) {
        View view = activity.findViewById(id);
        if (view == null) return null;
        if (!(view instanceof ImageView)) return null;
        ImageView img = (ImageView) view;
        setImageBitmap(img, bm);
        return view;
    }

    @SuppressWarnings("deprecation")
    public static void setImageBitmap(ImageView img, Bitmap bm) {
        if(img == null) {
            return;
        }
        img.setImageDrawable(new SafeBitmapDrawable(bm));
    }

    public static View setImageDrawable(Activity activity, int id, Drawable bm) {
        View view = activity.findViewById(id);
        if (view == null) return null;
        if (!(view instanceof ImageView)) return null;
        ImageView img = (ImageView) view;
        img.setImageDrawable(bm);
        return view;
    }

    /**
     * A null bitmap leaves the view INVISIBLE, keeping its space in the layout. A null view from
     * setImageBitmap is ignored by showViewOrInvisible.
     */
    public static View setImageBitmapOrInvisible(Activity activity, int id, Bitmap bm){
        View view = setImageBitmap(activity, id, bm);
        showViewOrInvisible(view, bm != null);
        return view;
    }

    /**
     * Binds one string according to the view type. An empty or null value hides any view except an
     * EditText, which stays visible and receives the empty text.
     */
    public static void bindView(String value, View view) {
        if (view == null) return;
        if (TextUtils.isEmpty(value) && !(view instanceof EditText)) {
            view.setVisibility(View.GONE); // hide view if value is empty
            return;
        }
        view.setVisibility(View.VISIBLE);
        if (view instanceof ImageView) {
            // The value is read as a drawable id. For non-numeric text such as "abc", parseInt
            // gives 0 and setImageResource with mode GONE hides the view.
            int resId = parseInt(value);
            setImageResource(View.GONE, view, resId);
        } else if (view instanceof CheckBox) {
            ((CheckBox) view).setChecked(value.equals("1"));
        } else if (view instanceof TextView) {
            ((TextView) view).setText(value);
        }
    }

    /**
     * Non-numeric or null text yields 0, which the callers treat as having no resource.
     */
    private static int parseInt(String value) {
        try {
            return Integer.parseInt(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    /**
     * Treats the id as a theme attribute. If the view's theme resolves it to a reference, the
     * referenced resource id is returned; resolveRefs is false, so only one level is followed.
     * Otherwise, for example for a plain drawable id, the input comes back unchanged.
     */
    public static int getResourceByAttrib(View view, int imageResourceId) {
        Context ctx = view.getContext();
        Theme theme = ctx.getTheme();
        TypedValue typedvalueattr = new TypedValue();
        if (theme.resolveAttribute(imageResourceId, typedvalueattr, false)
            && typedvalueattr.type == TypedValue.TYPE_REFERENCE) {
            imageResourceId = typedvalueattr.data;
        }
        return imageResourceId;
    }


    public static void showViewOrInvisible(View view, int id, boolean visible) {
        if (view == null) return;
        view = view.findViewById(id);
        showViewOrInvisible(view, visible);
    }

    public static void showViewOrInvisible(View view, boolean visible) {
        if (view == null) return;
        view.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }

    public static void bindView(String value, View view, int resId) {
        if (view == null) return;
        view = view.findViewById(resId);
        bindView(value, view);
    }

    /**
     * Here value is an id that is converted to a String before the String binding is applied.
     */
    public static void bindView(int value, View view, int resId) {
        if (view == null) return;
        view = view.findViewById(resId);
        bindView(Rx.string(value), view);
    }

    /**
     * Unlike the View overload above, this forwards the int itself, so bindView(int, View) shows
     * or hides the view by its sign.
     */
    public static void bindView(int value, Activity activity, int resId) {
        if (activity == null) return;
        View view = activity.findViewById(resId);
        bindView(value, view);
    }

    /**
     * A positive value is used as a string resource id through setText(int). Zero or negative
     * hides the view with GONE. Views other than TextView are only shown or hidden.
     */
    public static void bindView(int value, View view) {
        if (view == null) return;
        showView(view, value > 0);

        if (value > 0 && view instanceof TextView) {
            ((TextView) view).setText(value);
        }
    }

    public static void bindView(String value, Activity activity, int id) {
        if (activity == null) return;
        View view = activity.findViewById(id);
        bindView(value, view);
    }

    public static void setBold(View parent, int resId, boolean bold) {
        if (parent == null) return;
        TextView tv = (TextView) parent.findViewById(resId);
        setBold(tv, bold);
    }

    public static void setBold(View v, boolean bold) {
        if (v != null && v instanceof TextView) {
            TextView tv = (TextView) v;
            // A null typeface with a style makes TextView use the default family in bold or
            // normal, so any custom family on the view is replaced.
            tv.setTypeface(null, bold ? Typeface.BOLD : Typeface.NORMAL);
        }

    }

    public static void setTextSize(View parent, int id, float textSize) {
        if (parent == null) return;
        TextView tv = (TextView) parent.findViewById(id);
        if (tv == null) return;
        // The size is in scaled pixels, so it follows the user's font-size setting.
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
    }


    public static void setTextSize(View parent, int[] ids, float textSize) {
        for (int id : ids) {
            setTextSize(parent, id, textSize);
        }
    }

    public static void setViewHeight(View parent, int id, int height) {
        if (parent == null) return;
        View view = parent.findViewById(id);
        if (view == null) return;

        setViewHeight(view, height);
    }

    /**
     * A height of 0 is turned into WRAP_CONTENT, so an exact zero height cannot be set this way.
     * Other values are pixels or the LayoutParams constants. The view must already have layout
     * params.
     */
    public static void setViewHeight(View view, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (height == 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        params.height = height;
        view.setLayoutParams(params);
    }

    /**
     * Follows the same rule as setViewHeight: 0 in either dimension means WRAP_CONTENT.
     */
    public static void setViewSize(View view, int width, int height) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        if (width == 0) {
            width = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        if (height == 0) {
            height = ViewGroup.LayoutParams.WRAP_CONTENT;
        }
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public static void setViewMarginLeft(View view, int params_leftMargin) {
        // The layout params must be MarginLayoutParams; the top, right and bottom margins are
        // kept.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        params.setMargins(params_leftMargin, params.topMargin, params.rightMargin, params.bottomMargin);
        view.setLayoutParams(params);
    }

    /**
     * Views whose params carry no margins are left unchanged. requestLayout is needed because the
     * params object is changed in place rather than reassigned.
     */
    public static void setViewMarginTop(View view, int topMargin){
        if (view == null) return;
        ViewGroup.LayoutParams layoutParams = view.getLayoutParams();
        if (layoutParams instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams marginLayoutParams = (ViewGroup.MarginLayoutParams) layoutParams;
            marginLayoutParams.setMargins(marginLayoutParams.leftMargin, topMargin, marginLayoutParams.rightMargin, marginLayoutParams.bottomMargin);
            view.requestLayout();
        }
    }

    /**
     * @param view  view to change
     * @param alpha value 0..1
     */
    public static void setViewAlpha(View view, float alpha) {
        if (view == null) return;
        // The alpha is applied as a zero-length animation kept by fillAfter, so the view's own
        // alpha property is unchanged. Any later startAnimation or clearAnimation on the view,
        // including showAnimated, replaces it.
        AlphaAnimation animation = new AlphaAnimation(alpha, alpha);
        animation.setDuration(0);
        animation.setFillAfter(true);
        view.startAnimation(animation);
    }

    public static void setViewClickable(final View parent, int clickableViewId, final boolean clickable) {
        if (parent == null) return;
        View view = parent.findViewById(clickableViewId);
        // Long clicks are toggled together with clicks. The id must exist under parent.
        view.setClickable(clickable);
        view.setLongClickable(clickable);
    }

    public static void strikeout(TextView view, boolean strikeOut) {
        if (view == null) return;
        // Only the strike-through bit changes. For example, flags 0x01 (anti-alias) become 0x11
        // when striking out and return to 0x01 when clearing.
        int flags = view.getPaintFlags();
        if (strikeOut) {
            flags |= Paint.STRIKE_THRU_TEXT_FLAG;
        } else {
            flags &= ~Paint.STRIKE_THRU_TEXT_FLAG;
        }
        view.setPaintFlags(flags);
    }

    public static void setImageResource(Activity activity, int id, int imgResourceId) {
        View view = activity.findViewById(id);
        setImageResource(view, imgResourceId);
    }

    public static void setImageResource(View parent, int id, int imgResourceId) {
        if (parent == null) return;
        View view = parent.findViewById(id);
        setImageResource(view, imgResourceId);
    }

    /**
     * Mode VISIBLE leaves the current visibility untouched.
     */
    public static void setImageResource(View view, int imgResourceId) {
        setImageResource(View.VISIBLE, view, imgResourceId);
    }

    public static void setImageResource(int visibility_mode, View view, int id, int imgResourceId) {
        if (view == null) return;
        View v = view.findViewById(id);
        setImageResource(visibility_mode, v, imgResourceId);
    }

    // visibility_mode: VISIBLE leaves visibility as is, GONE hides without a resource, anything else makes it invisible
    public static void setImageResource(int visibility_mode, View view, int imgResourceId) {
        if (view == null) return;
        if (!(view instanceof ImageView)) {
            return;
        }
        // With mode GONE and id 0 the view is hidden. With any other non-VISIBLE mode, id 0 makes
        // it INVISIBLE, and a positive id shows it in both cases.
        if (visibility_mode != View.VISIBLE) {
            if (visibility_mode == View.GONE) {
                showView(view, imgResourceId > 0);
            } else {
                showViewOrInvisible(view, imgResourceId > 0);
            }
        }

        imgResourceId = getResourceByAttrib(view, imgResourceId);

        // A non-positive id never reaches setImageResource, so the previous image stays in the
        // hidden view.
        if (imgResourceId > 0) {
            ImageView imgView = (ImageView) view;
            imgView.setImageResource(imgResourceId);
        }
        // Runs on every call that passes the type check, also when no image was set.
        view.setPressed(false);
    }

    public static void setImageBackground(Activity activity, int id, int imgResourceId) {
        if (activity == null) return;
        View view = activity.findViewById(id);
        setImageBackground(view, imgResourceId);
    }

    public static void setImageBackground(View parent, int id, int imgResourceId) {
        if (parent == null) return;
        View view = parent.findViewById(id);
        setImageBackground(view, imgResourceId);
    }

    /**
     * Sets the background rather than the image, with the same resolution and rules as
     * setImageResource. Only ImageViews are accepted here, even though every view has a
     * background.
     */
    public static void setImageBackground(View view, int imgResourceId) {
        if (view == null) return;
        if (!(view instanceof ImageView)) {
            return;
        }

        imgResourceId = getResourceByAttrib(view, imgResourceId);

        if (imgResourceId > 0) {
            view.setBackgroundResource(imgResourceId);
        }
        view.setPressed(false);
    }


    public static void setTag(Object value, View view, int resId) {
        if (view == null) return;
        View v = view.findViewById(resId);
        if (v == null) return;
        v.setTag(value);
    }

    public static void setClickable(View parent, int id, boolean clickable) {
        View view = parent.findViewById(id);
        setClickable(view, clickable);
    }

    public static void setClickable(Activity activity, int id, boolean clickable) {
        View view = activity.findViewById(id);
        setClickable(view, clickable);
    }

    public static void setClickable(View view, boolean clickable) {
        if (view != null) {
            view.setClickable(clickable);
        }
    }

    /**
     * Detaches the view only from a ViewGroup parent; a view without a parent is left as is. A
     * view must be detached before it is added to another parent, or addView throws
     * IllegalStateException.
     */
    public static void removeViewFromParent(View view) {
        if (view == null) return;
        if (view.getParent() == null) return;
        if (view.getParent() instanceof ViewGroup) {
            ViewGroup parent = (ViewGroup) view.getParent();
            parent.removeView(view);
        }
    }

    public static void removeViewFromParent(Activity act, int viewId) {
        if (act == null) return;
        removeViewFromParent(act.findViewById(viewId));
    }

    public static void registerLongClickListener(View view, int clickableViewId, final Runnable runnable) {
        View v = view.findViewById(clickableViewId);
        if (v == null) return;
        // onLongClick returns true, so the long press counts as handled and does not go on to
        // other handlers.
        v.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                runnable.run();
                return true;
            }
        });
    }

    /**
     * Adds 0.5 before truncating, which rounds positive values to the nearest pixel. For example,
     * 25 dp at density 2.625 gives 65.625 + 0.5 = 66.125, so 66 px.
     */
    public static int dpToPixels(float mm) {
        return (int) (mm * App.context().getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * Divides by density and treats a density of 0 as 1. For example, 66 px at density 2 gives
     * 33.0; the result is not rounded.
     */
    public static float pxToDp(int pixels) {
        float d = App.context().getResources().getDisplayMetrics().density;
        return 1 * ((float) pixels / (d == 0 ? 1 : d));
    }

    /**
     * The radius is in dp. touchDistancePx converts it on each call, so 25 dp at density 3 gives
     * 75 px.
     */
    public static final float TOUCH_RADIUS_DP = 25;

    public static int touchDistancePx() {
        return dpToPixels(TOUCH_RADIUS_DP);
    }

    /**
     * Opens the URL with ACTION_VIEW. If no installed activity handles the intent, startActivity
     * throws ActivityNotFoundException, which reaches the caller.
     */
    public static void openURL(Activity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        safedkStartActivity(activity, intent);
    }

    /**
     * Pixel size of the default display, read through the deprecated Display getters of the
     * application context's WindowManager.
     */
    public static int screenWidth() {
        WindowManager wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getWidth();
    }

    public static int screenHeight() {
        WindowManager wm = (WindowManager) App.context().getSystemService(Context.WINDOW_SERVICE);
        return wm.getDefaultDisplay().getHeight();
    }

    /**
     * Reads the configuration of the application context's resources.
     */
    public static boolean isLandscape() {
        return App.context().getResources().getConfiguration().orientation ==
            Configuration.ORIENTATION_LANDSCAPE;
    }

    public static boolean getCheck(View parent, int id) {
        if (parent == null) return false;
        View view = parent.findViewById(id);
        // instanceof also rejects null, so a missing view reads as unchecked.
        if (!(view instanceof CompoundButton)) return false;

        CompoundButton cb = (CompoundButton) view;
        return cb.isChecked();
    }

    public static void setCheck(Activity activity, int id, boolean value) {
        if (activity == null) return;
        View view = activity.findViewById(id);
        if (!(view instanceof CompoundButton)) return;

        CompoundButton cb = (CompoundButton) view;
        cb.setChecked(value);
    }

    public static void setCheck(View parent, int id, boolean value) {
        if (parent == null) return;
        View view = parent.findViewById(id);
        if (!(view instanceof CompoundButton)) return;

        CompoundButton cb = (CompoundButton) view;
        cb.setChecked(value);
    }

    public static void setOnClickListener(View parent, int resId, View.OnClickListener listener) {
        if (parent == null) return;
        View view = parent.findViewById(resId);
        if (view == null) return;

        view.setOnClickListener(listener);
    }

    public static void setOnSeekBarChangeListener(Activity activity, int seekBarId, SeekBar.OnSeekBarChangeListener listener) {
        if (activity == null) return;
        View view = activity.findViewById(seekBarId);
        if (view == null || !(view instanceof SeekBar)) return;
        SeekBar seekBar = (SeekBar) view;
        seekBar.setOnSeekBarChangeListener(listener);
    }

    /**
     * Runs runnable once, just before the next draw, when layout is done and getHeight is valid.
     * The listener then removes itself so later frames do not call it again, and returning true
     * lets that draw go ahead. The runnable must read the height itself.
     */
    public static void getViewHeight(final View view, final Runnable runnable) {
        view.getViewTreeObserver().addOnPreDrawListener(
            new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    runnable.run();
                    view.getViewTreeObserver().removeOnPreDrawListener(this);
                    return true;
                }
            });
    }

    /**
     * Returns null for a view with zero width or height, for example one that has not been laid
     * out yet.
     */
    public static Bitmap createBitmapFromView(View view) {
        if (view == null) return null;
        Bitmap bm = null;
        if (view.getWidth() > 0 && view.getHeight() > 0) {
            bm = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            // layout places the view at 0,0 with its current size, so draw paints into the bitmap
            // from its origin. This also sets the view's left and top to 0 until its parent lays
            // it out again.
            view.layout(0, 0, view.getWidth(), view.getHeight());
            view.draw(canvas);
        }
        return bm;
    }

    public static Point decodeBitmapSize(byte[] bitmapData) {
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // With inJustDecodeBounds only the header is decoded and no pixel memory is allocated. If
        // the data cannot be decoded, outWidth and outHeight are -1.
        opt.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bitmapData, 0, bitmapData.length, opt);
        return new Point(opt.outWidth, opt.outHeight);
    }


    /**
     * The id only serves as a presence check; the minimum height is set on parent itself,
     * converted from dp to pixels.
     */
    public static void setMinimumHeight(View parent, int viewId, int paddingDp) {
        if (parent.findViewById(viewId) == null) {
            return;
        }
        parent.setMinimumHeight(dpToPixels(paddingDp));
    }

    public static void setBackgroundColor(View parent, int color) {
        if (parent == null) {
            return;
        }
        parent.setBackgroundColor(color);
    }

    public static void setBackgroundColor(View parent, int id, int color) {
        if (parent == null) {
            return;
        }
        setBackgroundColor(parent.findViewById(id), color);
    }


    @SuppressWarnings("deprecation")
    public static void setAlpha(Activity activity, int id, float alpha){
        if (activity == null) {
            return;
        }
        View view = activity.findViewById(id);
        if(view != null && view instanceof ImageView){
            ImageView img = (ImageView) view;
            // ImageView.setAlpha(int) takes 0..255, so an alpha of 0.5 becomes Math.round(127.5) =
            // 128.
            img.setAlpha(Math.round(255f * alpha));
        }
    }

    /**
     * Callback for long presses on a row's expand and check buttons; each method receives the row
     * view.
     */
    public interface OnItemRowLongClickListener{
        public void onExpandButtonLongClick(View row);

        public void onCheckButtonLongClick(View row);
    }

    /**
     * Shared paint for drawRedMarker: opaque red, filled and antialiased.
     */
    public final static Paint redMarkerPaint = new Paint();

    static {
        redMarkerPaint.setStyle(Paint.Style.FILL_AND_STROKE);
        redMarkerPaint.setARGB(255, 255, 0, 0);
        redMarkerPaint.setAntiAlias(true);
    }

    /**
     * One rectangle is reused on every drawRedMarker call instead of allocating a new one, so all
     * callers share it.
     */
    public final static RectF markerRect = new RectF();
    /**
     * isDrawRedMarker turns drawRedMarker on or off for all callers. redMarkerGap is the radius in
     * pixels, computed once from 2 dp when the class loads.
     */
    public static boolean isDrawRedMarker = false;
    public static int redMarkerGap = dpToPixels(2);


    /**
     * Draws a circle of radius redMarkerGap centred on pt. For example, a gap of 6 at (100, 50)
     * fills the oval in (94, 44) to (106, 56).
     */
    public static void drawRedMarker(Canvas canvas, Point pt) {
        if (!isDrawRedMarker) return;
        RectF rc = markerRect;
        rc.set(pt.x - redMarkerGap, pt.y - redMarkerGap, pt.x + redMarkerGap, pt.y + redMarkerGap);
        canvas.drawOval(rc, redMarkerPaint);
    }

    // Starts the activity through the SafeDK logging wrapper; a null intent is ignored
    public static void safedkStartActivity(Activity activity, Intent intent) {
        // The call is logged before the null check, so a null intent is still logged.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null) {
            return;
        }
        activity.startActivity(intent);
    }

}
