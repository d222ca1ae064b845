/*
 * List row for one SearchResult, showing a thumbnail, a title and two optional text lines. Each
 * time a result is set, the thumbnail's image, URL, background, height and pending load are reset,
 * and then it is filled by type. TV channels and default types load from urlPrefix and imagePath,
 * cinemas get a bundled logo chosen by name, and friends get a square avatar loaded through
 * ImageLoader and drawn through a circle mask. Rows are reused by the adapter, so each call must
 * undo whatever a previous result set.
 */
package com.sytanor.android.search;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.sytanor.android.R;
import com.sytanor.android.api.ImageLoader;
import com.sytanor.android.util.StringUtil;
import com.sytanor.android.util.ViewUtils;
import com.sytanor.android.view.LoadableImageView;
import com.sytanor.android.view.MaskedBitmapDrawable;

public class SearchResultView extends RelativeLayout
{
  /**
   * Thumbnail height taken from the first inflated row. It is static, so every row restores this
   * height after a friend row has made it square.
   */
  private static int origHeight = 0;
  
  private LoadableImageView vThumb;
  private TextView vTypeName;
  private TextView vName;
  private TextView vInfo;
  
  public static SearchResultView inflateInstance(ViewGroup root)
  {
    // Passing attachToRoot false leaves adding the row to the caller, here the adapter's getView.
    return (SearchResultView) LayoutInflater.from(root.getContext()).inflate(R.layout.search_result_view, root, false);
  }
  
  public SearchResultView(Context context, AttributeSet attrs)
  {
    super(context, attrs);
  }
  
  public SearchResultView(Context context, AttributeSet attrs, int defStyle)
  {
    super(context, attrs, defStyle);
  }
  
  public void setResult(SearchResult r)
  {
    if(r == null)
    {
      // Type -1 falls into the default branch, so the image and URL are cleared again afterwards.
      doSetResult(null, null, null, null, null, -1);
      vThumb.setImageDrawable(null);
      vThumb.clearUrlPrefixAndPath();
    }
    else doSetResult(r.name, r.info, r.secondInfo, r.urlPrefix, r.imagePath, r.type);
  }
  
  @Override
  protected void onFinishInflate()
  {
    vThumb = (LoadableImageView) findViewById(R.id.resultThumb);
    // Only the first inflated row records the height.
    if(origHeight == 0) origHeight = vThumb.getLayoutParams().height;
    vTypeName = (TextView) findViewById(R.id.resultType);
    vName = (TextView) findViewById(R.id.resultTitle);
    vInfo = (TextView) findViewById(R.id.resultSubtitle);
  }
  
  @SuppressLint("DefaultLocale")
  protected void doSetResult(final String name, String info, String typeName, final String urlPrefix, final String imagePath, int type)
  {
    vThumb.setImageDrawable(null);
    vThumb.clearUrlPrefixAndPath();
    // The background, height and any pending load are reset, because a reused row may still carry
    // a friend avatar or a load from its previous result.
    vThumb.setBackgroundResource(0);
    vThumb.getLayoutParams().height = origHeight;
    ImageLoader.getInstance().cancelLoad(vThumb);
    
    switch (type)
    {
      case SearchResult.TYPE_NON_LIVE_TV_CHANNEL:
        vThumb.setBackgroundColor(getResources().getColor(R.color.page_bg_white));
        vThumb.loadUrlPrefixAndPath(urlPrefix, imagePath);
        break;
      case SearchResult.TYPE_CINEMA:
          // Matching is case-insensitive and runs in order, so "Helios Centrum" picks the Helios
          // logo, while a null or unmatched name gets the generic logo.
          String nameLC = (name != null) ? name.toLowerCase() : "";
          vThumb.setBackgroundColor(getResources().getColor(R.color.page_bg_white));
          if(nameLC.contains("cinema city"))
            vThumb.setImageResource(R.drawable.cinema_logo_cinemacity);
          else if(nameLC.contains("helios"))
            vThumb.setImageResource(R.drawable.cinema_logo_helios);
          else if(nameLC.contains("multikino"))
            vThumb.setImageResource(R.drawable.cinema_logo_multikino);
          else
              vThumb.setImageResource(R.drawable.cinema_logo);
        break;
      case SearchResult.TYPE_NON_LIVE_USER_FRIENDS:
        // Friend avatars are square: the height is set to the thumbnail's width.
        vThumb.getLayoutParams().height = vThumb.getLayoutParams().width;
        vThumb.setBackgroundResource(R.drawable.avatar_user);
        // Without an image path only the avatar_user background is shown.
        if(StringUtil.hasText(imagePath))
        {
          ImageLoader.getInstance().loadImage(urlPrefix, imagePath, vThumb, new ImageLoader.Callback() {
            
            @Override
            public void onImageLoaded(Bitmap bitmap)
            {
              // Clears the placeholder avatar so it does not show around the circular mask.
              vThumb.setBackground(null);
              
              // Draw the avatar masked with the circle mask
              vThumb.setImageDrawable(new MaskedBitmapDrawable(vThumb.getResources(), bitmap,
                  ((BitmapDrawable) vThumb.getResources().getDrawable(R.drawable.circle_mask)).getBitmap()));
            }
            
            @Override
            public void onCancel()
            {
            }
          });
        }
        break;
      default:
        vThumb.setBackgroundResource(R.drawable.fw_thumb_70x100); 
        vThumb.loadUrlPrefixAndPath(urlPrefix, imagePath);
        break;
    }
    vName.setText(name);
    ViewUtils.setTextOrHide(vInfo, info);
    // The typeName parameter receives the result's secondInfo (see setResult).
    ViewUtils.setTextOrHide(vTypeName, typeName);
  }
}
