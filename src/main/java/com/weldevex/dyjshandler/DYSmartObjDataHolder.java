/*
 * Holds what is known about one smart object bound to an Android view: its id, its properties
 * JSON, its HTML and a fallback URL, plus a decoded image URL and link when the HTML uses the
 * image template. setSoProps takes the props' selectedVar as HTML and, for HTML with the template
 * marker, reads the "Image URL" and "Image Link" values under params.html. getPreviewData and
 * getPreviewImageLink handle preview JSON separately and choose what to return by the type of the
 * held view. The view is held weakly, so getView can return null once it is collected.
 */
package com.weldevex.dyjshandler;

import android.annotation.SuppressLint;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;

import com.weldevex.dylogger.DYLogger;
import com.weldevex.dyutils.str.DYStrUtils;

import java.lang.ref.WeakReference;
import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint({"InlinedApi", "NewApi"})
public class DYSmartObjDataHolder
{
	private JSONObject              mSoProps;
	private String                  mSmartObjID;
	private String                  mImageURL;
	private String                  mFallbackURL;
	private String                  mHTMLCode;
	private String                  mImageLink;
	private WeakReference<View>     mViewRef;
	// Keeps the view id, so setView can detect a change of id even while the weak reference is
	// still live.
	private int                     mId;

	public DYSmartObjDataHolder(View view)
	{
		mViewRef = new WeakReference<View>(view);

		if (view != null)
			mId = view.getId();
	}

	// Decodes the URL-encoded "params" string and wraps it as {"params": ...}. For example,
	// "%7B%22html%22%3A%7B%7D%7D" becomes {"params":{"html":{}}}, the shape that getImageURL and
	// getImageLink read.
	private JSONObject createDataFromPreview(JSONObject soPreviewData) throws JSONException
	{
		String unescaped = soPreviewData.getString("params");
		unescaped = "{\"params\":" + decodeURL(unescaped) + "}";
		return new JSONObject(unescaped);
	}

	// If decoding throws, the input is returned unchanged.
	private String decodeURL(String url)
	{
		try
		{
			url = URLDecoder.decode(url, "UTF-8");
		}
		catch (Throwable ignore) {}
		return url;
	}

	private String getImageLink(JSONObject soPropsJson) throws JSONException
	{
		JSONObject params = soPropsJson.getJSONObject("params");
		JSONObject html = params.getJSONObject("html");
		String imageLink = html.getJSONObject("Image Link").getString("value");
		imageLink = decodeURL(imageLink);
		return imageLink;
	}

	private String getImageURL(JSONObject soPropsJson) throws JSONException
	{
		JSONObject params = soPropsJson.getJSONObject("params");
		JSONObject html = params.getJSONObject("html");
		String imageURL = html.getJSONObject("Image URL").getString("value");
		imageURL = decodeURL(imageURL);

		if (!imageURL.contains("http"))
			imageURL = "http:" + imageURL;

		return imageURL;
	}

	private void setHTML(JSONObject soPropsJson, String html)
	{
		if (html != null)
			mHTMLCode = html;
		
		// The image URL and link are extracted only for HTML carrying the mobile image template
		// marker. If extraction fails, the earlier values are cleared.
		if (!html.contains("!--DY_MOBILE_IMAGE_TEMPLATE--"))
			return;

		try
		{
			mImageURL = getImageURL(soPropsJson);
			mImageLink = getImageLink(soPropsJson);
		}
		catch (Throwable e)
		{
			mImageURL = null;
			mImageLink = null;
			DYLogger.e(e);
		}
	}

	public String getFallbackURL()
	{ return mFallbackURL; }

	public String getHTMLCode()
	{ return mHTMLCode; }

	public String getImageLink()
	{ return mImageLink; }

	public String getImageURL()
	{ return mImageURL; }

	// For an ImageView this returns the preview's image URL, and for a WebView the decoded
	// selectedVar. Any other view, a collected view, or a parse failure gives null, and failures
	// are logged.
	public String getPreviewData(JSONObject soPreviewData)
	{
		String res = null;

		try
		{
			if (getView() instanceof ImageView)
			{
				JSONObject soPropsJson = createDataFromPreview(soPreviewData);
				res = getImageURL(soPropsJson);
			}
			else if (getView() instanceof WebView)
			{
				res = decodeURL(soPreviewData.getString("selectedVar"));
			}

		}
		catch (Throwable e)
		{
			DYLogger.e(e);
		}

		return res;
	}

	// Only an ImageView yields a link. Errors are swallowed and give null.
	public String getPreviewImageLink(JSONObject soPreviewData)
	{
		String res = null;


		try
		{
			if (getView() instanceof ImageView)
			{
				JSONObject soPropsJson = createDataFromPreview(soPreviewData);
				res = getImageLink(soPropsJson);
			}
		}
		catch(Throwable e)
		{}

		return res;
	}

	public String getSmartObjID()
	{ return mSmartObjID; }

	public JSONObject getSoProps()
	{ return mSoProps; }

	public View getView()
	{ return mViewRef.get(); }

	public boolean isWebView()
	{ return mViewRef.get() instanceof WebView; }

	public void setFallbackURL(String value)
	{
		mFallbackURL = decodeURL(value);
	}

	public void setSmartObjID(String smartObjID)
	{ mSmartObjID = smartObjID; }

	// Null or empty props skip the extraction. The props are stored even when extraction fails.
	public void setSoProps(JSONObject soProps)
	{
		try
		{
			if (soProps != null && soProps.length() > 0)
				setHTML(soProps, soProps.getString("selectedVar"));
		}
		catch (Throwable e)
		{ DYLogger.e(e, DYStrUtils.buildStr("Failed to extract data from smart object error=", e.getMessage())); }
		mSoProps = soProps;
	}

	public void setView(View view)
	{
		// A null argument leaves the current view and id unchanged.
		if (view == null)
			return;

		int newId = view.getId();

		// The reference is replaced when the id or the view differs.
		if (mId != newId || mViewRef.get() != view)
		{
			mId = newId;
			mViewRef = new WeakReference<View>(view);
		}
	}
}
