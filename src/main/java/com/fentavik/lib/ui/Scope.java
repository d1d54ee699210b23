/*
 * Wraps Android views found by id in Control objects that tolerate missing or collected views, so
 * callers can chain visibility, text, image, click and layout calls without null checks. A Scope
 * roots its lookups at an activity or at a view and holds that root only weakly. ctrl(id) resolves
 * each id once through the subclass's findViewById and caches the result, including a shared stub
 * Control with no view when nothing is found. Control methods that touch the view re-read the weak
 * reference first, and property objects from visible(), text() or checked() read and write the
 * live view on every call.
 */
package com.fentavik.lib.ui;

import android.app.Activity;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.util.SparseArray;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.fentavik.lib.UIHelper;
import com.fentavik.lib.properties.Properties;
import com.fentavik.lib.properties.StringProperty;

import java.lang.ref.WeakReference;

public abstract class Scope {
	/**
	 * Single shared factory that builds the scopes returned by both static of() methods.
	 */
	protected static ScopeFactory mFactory = new ScopeFactory();
	
	/**
	 * Control with no view, shared by every id this scope fails to resolve, so a lookup of a
	 * missing id still returns an object whose view-checking calls do nothing.
	 */
	protected final Control stub = new Control(null);
	/**
	 * Keyed by view id and holding both found Controls and the stub, so a miss is remembered as
	 * well as a hit.
	 */
	protected final SparseArray<Control> cache = new SparseArray<Control>();
	
	public static ScopeOfActivity of(Activity activity) {
		return factory().createScopeOf(activity);
	}
	
	public static ScopeOfView of(View view) {
		return factory().createScopeOf(view);
	}
	
	protected static final ScopeFactory factory() {
		return mFactory;
	}
	
	/**
	 * The view tree is searched only on the first request for an id. Example: if id x is absent,
	 * ctrl(x) caches and returns stub, and it keeps returning stub even after x is added, until
	 * clearCache() is called.
	 */
	public Control ctrl(int id) {
		Control control = cache.get(id);
		if (control == null) {
			View view = findViewById(id);
			if (view == null) 	control = stub; 
			else				control = new Control(view);
			
			cache.put(id, control);
		}

		return control;
	}

	/**
	 * Makes the next ctrl() for each id search the view tree again, for example after the layout
	 * is inflated or replaced.
	 */
	public void clearCache() {
		cache.clear();
	}
	
	/**
	 * Returns null when the root is gone or has no view with this id; ctrl() turns that null into
	 * the stub.
	 */
	protected abstract View findViewById(int id);

	/**
	 * A base scope reports not visible and ignores writes; ScopeOfView overrides this to act on
	 * its root view.
	 */
	public Properties.BooleanProperty visible() {
		return new Properties.BooleanProperty() { public Boolean get() { return false; } public void set(Boolean value) {} };
	}
	
	protected static class ScopeFactory {
		public ScopeOfActivity createScopeOf(Activity activity) { return new ScopeOfActivity(activity); }
		public ScopeOfView createScopeOf(View view) { return new ScopeOfView(view); }
	}
	/**
	 * Holds the activity weakly so the scope does not keep it alive; once it is collected,
	 * findViewById returns null and new ctrl() calls yield the stub.
	 */
	public static class ScopeOfActivity<A extends Activity> extends Scope {
		private final WeakReference<A> mActivityRef;
		
		public ScopeOfActivity(A activity) {
			super();
			mActivityRef = new WeakReference<A>(activity);
		}
		
		public A activity() { return (A)mActivityRef.get(); }
		
		protected View findViewById(int id) {
			final Activity activity = mActivityRef.get(); if (activity == null) return null;
			return (activity != null) ? activity.findViewById(id) : null;
		}
	}

	/**
	 * Scope rooted at one view, held weakly; with a null or collected root, every lookup returns
	 * null.
	 */
	public static class ScopeOfView extends Scope {
		private final WeakReference<View> mParentViewRef;

		public ScopeOfView(View view) {
			super();
			mParentViewRef = new WeakReference<View>(view);
		}
		/**
		 * Roots the scope at the descendant with the given id; if none exists, the scope starts
		 * with a null root.
		 */
		public ScopeOfView(View view, int id) {
			super();
			mParentViewRef = new WeakReference<View>(view.findViewById(id));
		}
		public ScopeOfView(Activity activity, int id) {
			super();
			mParentViewRef = new WeakReference<View>(activity.findViewById(id));
		}
		
		protected View findViewById(int id) { final View view = view(); return (view != null) ? view.findViewById(id) : null; }

		public View view() { return mParentViewRef.get(); }
		
		/**
		 * Writing false uses GONE, so the root also gives up its layout space; reads are false
		 * once the root is gone.
		 */
		public Properties.BooleanProperty visible() {
			return new Properties.BooleanProperty() {
				public Boolean get() {	return (view() != null) && (view().getVisibility() == View.VISIBLE); }
				public void set(Boolean value) { if (view() != null) view().setVisibility(value ? View.VISIBLE : View.GONE); }
			};
		}
	}

	public static class ScopeOfRow extends ScopeOfView {
		int viewType;
		public ScopeOfRow(View view) {
			super(view);
		}
	}
	
	/**
	 * Handle to one weakly held view; the private constructor is called only from Scope, for the
	 * stub and in ctrl().
	 */
	public static class Control {
		final WeakReference<View> mView;
		Scope mScope;

		private Control(View view) {
			super();
			this.mView = new WeakReference<View>(view);
		}
		public View view() { return mView.get(); }
		public boolean exists() { return view() != null; }

		/**
		 * Builds the nested scope once from the view present at that moment and reuses it, so its
		 * ctrl() cache persists across calls; for the stub it is a scope with a null root.
		 */
		public Scope scope() { if (mScope == null) mScope = new ScopeOfView(view()); return mScope; }
		
		public Properties.BooleanProperty visible() {
			return new Properties.BooleanProperty() {
				public Boolean get() { return (view() != null) && (view().getVisibility() == View.VISIBLE); }
				public void set(Boolean value) { if (view() != null) view().setVisibility(value ? View.VISIBLE : View.GONE); }
			};
		}
		
		public boolean isVisible() { return (view() != null) && (view().getVisibility() == View.VISIBLE); }
		
		/**
		 * Does nothing when the view is gone; false maps to GONE rather than INVISIBLE. Returns
		 * this for chaining.
		 */
		public Control show(boolean value) {
			if (view() == null) return this;

			final int visibility = (value ? View.VISIBLE : View.GONE);
			view().setVisibility(visibility);
			return this;
		}
		public Control showAnimated(boolean value) {
			UIHelper.showAnimated(view(), value);
			return this;
		}

		public boolean isTextView() { return (view() != null) && (view() instanceof TextView); }
		public TextView asTextView() { return (TextView)view(); }

		public boolean isEditText() { return (view() != null) && (view() instanceof EditText); }
		public EditText asEditText() { return (EditText)view(); }

		public boolean isImageView() { return (view() != null) && (view() instanceof ImageView); }
		public ImageView asImageView() { if (! isImageView()) return null; return (ImageView)view(); }
		
		public boolean isListView() { return (view() != null) && (view() instanceof ListView); }
		public ListView asListView() { return (ListView)view(); }

		public boolean isCompoundButton() { return (view() != null) && (view() instanceof CompoundButton); }
		public CompoundButton asCompoundButton() { return isCompoundButton() ? ((CompoundButton)view()) : null; }

		public boolean isViewGroup() { return (view() != null) && (view() instanceof ViewGroup); }
		public ViewGroup asViewGroup() { return isViewGroup() ? ((ViewGroup)view()) : null; }

		public boolean isLinearLayout() { return (view() != null) && (view() instanceof LinearLayout); }
		public LinearLayout asLinearLayout() { return isLinearLayout() ? ((LinearLayout)view()) : null; }

		
		/**
		 * Reads give null when the view is missing or not a TextView; writes go through bind() and
		 * UIHelper, not setText(), so setText's show/hide rule is not applied here.
		 */
		public StringProperty text() {
			return new StringProperty() {
				public String get() { return isTextView() ? asTextView().getText().toString() : null; }
				public void set(String value) { bind(value); }
			};
		}
		public Control setText(String value) {
			if (! isTextView()) return this;
			asTextView().setText(value);
			// Visibility follows content: null or empty text hides the view. Example: setText("")
			// makes it GONE, setText("5 km") makes it VISIBLE.
			show(! TextUtils.isEmpty(value));
			return this;
		}
		/**
		 * A resource id of 0 or less sets no text and hides the view.
		 */
		public Control setText(int resourceId) {
			if (! isTextView()) return this;
			if (resourceId > 0) asTextView().setText(resourceId);
			show(resourceId > 0);
			return this;
		}
		public void bind(String value) { 
			UIHelper.bindView(value, view());
		}
		public void bind(int value) {
			UIHelper.bindView(value, view());
		}

		public Properties.BooleanProperty checked() {
			return new Properties.BooleanProperty() {
				// A missing view or one that is not a CompoundButton reads as false and ignores
				// writes.
				public Boolean get() { return isCompoundButton() ? asCompoundButton().isChecked() : false; }
				public void set(Boolean value) { if (isCompoundButton()) asCompoundButton().setChecked(value); }
			};
		}
		
		public Properties.OnClickProperty onClick() {
			return new Properties.OnClickProperty() {
				public void set(View.OnClickListener value) { 
					if (view() == null) return;
					view().setOnClickListener(value);
					// Android's setOnClickListener makes a view clickable; this line also turns
					// clickability off again when the listener is cleared with null.
					view().setClickable(value != null);
				}
			};
		}
		public Properties.OnLongClickProperty onLongClick() {
			return new Properties.OnLongClickProperty() {
				@Override public void set(View.OnLongClickListener value) {
					if (view() == null) return;
					view().setOnLongClickListener(value);
				}
			};
		}
		
		public void showAnimated(boolean show, int duration, int delayToStart) {
			UIHelper.showAnimated(view(), show, duration, delayToStart, null);
		}

		public Control setImage(int resourceId) {
			if (! isImageView()) return this;
			UIHelper.setImage(asImageView(), resourceId);
			show(resourceId > 0);
			return this;
		}
		public void setImage(Bitmap bitmap) {
			if (! isImageView()) return;
			UIHelper.setImageBitmap(asImageView(), bitmap);
			show(bitmap != null);
		}
		
		/**
		 * A null action removes the click listener; otherwise each click runs the action on the UI
		 * thread.
		 */
		public void setAction(final Runnable action) {
			if (view() == null) return;
			View.OnClickListener oclListener = new View.OnClickListener() {
				@Override public void onClick(View v) { action.run(); }
			};
			view().setOnClickListener(action == null ? null : oclListener);
		}
		public Control setActionLongClick(final Runnable action) {
			if (view() == null) return this;
			View.OnLongClickListener oclListener = new View.OnLongClickListener() {
				// Returning true consumes the long press, so no ordinary click is delivered after
				// it.
				@Override public boolean onLongClick(View v) { action.run(); return true; }
			};

			view().setOnLongClickListener(action == null ? null : oclListener);
			return this;
		}
		/**
		 * Applies alpha through a zero-length AlphaAnimation whose fillAfter keeps the value once
		 * it ends; the end callback then shows the view only when alpha is above 0. Example:
		 * setAlpha(0.4f) leaves it visible at 40% opacity, setAlpha(0f) leaves it GONE.
		 */
		public Control setAlpha(final float alpha) {
			if (view() == null) return this;
			Animation anim = new AlphaAnimation(alpha, alpha);
			anim.setAnimationListener(new SimpleAnimationListener() {
				@Override public void onAnimationEnd(Animation finished) {
					final boolean visible = alpha > 0;
					show(visible);
				}
			});
			anim.setDuration(0);
			anim.setStartOffset(0);
			anim.setFillAfter(true);
			view().startAnimation(anim);
			return this;
		}

		public Control clearAnimation() {
			if (view() == null) return this;
			// Detaches the view's animation, such as the fill-after one left by setAlpha.
			view().setAnimation(null);
			return this;
		}
		
		public Control setImageBackground(int resourceId) {
			UIHelper.setImageBackground(view(), resourceId);
			return this;
		}
		
		public Control setOnLongClickListener(View.OnLongClickListener onLongClickListener) {
			if (view() == null) return this;
			view().setOnLongClickListener(onLongClickListener);
			return this;
		}

		public void selectAll() {
			if (! isEditText()) return;
			asEditText().selectAll();
		}
		
		public Control setMarginTop(int marginTop) {
			UIHelper.setViewMarginTop(view(), marginTop);
			return this;
		}
		
		/**
		 * Does nothing unless this view is a ViewGroup and the child has a view. The child is
		 * first removed from its current parent because addView rejects a view that already has
		 * one, then appended as the last child.
		 */
		public void becomeParentOf(Control child) {
			if (! isViewGroup()) return;
			if (child.view() == null) return;
			
			final ViewGroup parent = asViewGroup();
			final View view = child.view();
			
			final ViewGroup currParent = (ViewGroup)view.getParent();
			if (currParent != null) {
				currParent.removeView(view);
			}
			
			parent.addView(view);
		}
		
		/**
		 * Same move as becomeParentOf, into a given ViewGroup; does nothing if either the parent
		 * or this view is null.
		 */
		public void addToParent(ViewGroup parent) {
			final View view = view();
			if (parent == null || view == null) return;
			
			ViewGroup currParent = (ViewGroup)view.getParent();
			if (currParent != null) {
				currParent.removeView(view);
			}
			parent.addView(view);
		}
		
		/**
		 * Only writes are redefined here: true sets vertical and false horizontal orientation, and
		 * only on a LinearLayout.
		 */
		public Properties.BooleanProperty isVertical() {
			return new Properties.BooleanProperty() {
				public void set(Boolean value) {
					super.set(value);
					if (isLinearLayout()) asLinearLayout().setOrientation(value ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL);
				};
			};
		}
		/**
		 * Fires the view's click handling as if it were tapped; does nothing when the view is
		 * gone.
		 */
		public void click() {
			if (view() == null) return;
			view().performClick();
		}
	}
}
