package com.tencent.xmagic.implement;

import android.content.Context;
import android.graphics.Color;
import android.text.TextUtils;

import com.tencent.xmagic.XmagicApi;

import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

import org.light.BeautyController;
import org.light.utils.LightLogUtil;

public class EffectDispatcher extends EffectManagerBase
{
  /**
   * A set keyed on PendingEffect identity: PendingEffect does not override equals, so two calls
   * for the same name both stay queued and run in set iteration order, which for
   * CopyOnWriteArraySet is insertion order; the later one wins.
   */
  private final Set<PendingEffect> pendingEffects = new CopyOnWriteArraySet();
  private TEMakeupHelper makeupHelper = new TEMakeupHelper();
  private boolean skinSegmentationEnabled = false;
  
  public EffectDispatcher(Context paramContext, String paramString, XmagicApi.OnXmagicPropertyErrorListener paramOnXmagicPropertyErrorListener)
  {
    super(paramContext, paramString, paramOnXmagicPropertyErrorListener);
  }
  
  private void applyMakeup(int paramInt, String paramString, Map<String, String> paramMap)
  {
    // A null or empty path means remove the current makeup; the intensity and extras are ignored
    // then.
    if (TextUtils.isEmpty(paramString))
    {
      this.makeupHelper.clearMakeup(this);
      return;
    }
    int i = 0;
    if (paramMap != null)
    {
      String str = paramMap.get("makeupLutStrength");
      if (!TextUtils.isEmpty(str)) {
        try
        {
          // A missing or unparsable makeupLutStrength falls back to 0 here, whereas
          // setMakeupEffect uses -1 to mean "leave the lut strength unchanged".
          i = Integer.parseInt(str);
        }
        catch (Exception localException) {}
      }
    }
    this.makeupHelper.setMakeup(this, paramString, paramInt, i);
  }
  
  private void dispatchEffect(PendingEffect paramPendingEffect)
  {
    // Any name other than the four listed is treated as a beauty property, so an unknown name
    // reaches setBeautyEffect and the engine as is.
    if (PendingEffect.getName(paramPendingEffect).equals("motion")) {
      setMotionEffect(paramPendingEffect);
    } else if (PendingEffect.getName(paramPendingEffect).equals("makeup")) {
      setMakeupEffect(paramPendingEffect);
    } else if (PendingEffect.getName(paramPendingEffect).equals("segmentation")) {
      setSegmentationEffect(paramPendingEffect);
    } else if (PendingEffect.getName(paramPendingEffect).equals("lut")) {
      setLutEffect(paramPendingEffect);
    } else {
      setBeautyEffect(paramPendingEffect);
    }
  }
  
  private void setBeautyEffect(PendingEffect paramPendingEffect)
  {
    BeautyController localBeautyController = EffectSetter.getBeautyController();
    HashMap localHashMap = new HashMap();
    String str3 = resolvePropertyKey(PendingEffect.getName(paramPendingEffect));
    boolean bool = true;
    // The enabled flag is false for zero or negative intensity, so the effect is switched off
    // rather than set to strength 0.
    if (PendingEffect.getIntensity(paramPendingEffect) <= 0) {
      bool = false;
    }
    // Intensity is given on a 0..100 scale and sent as a fraction, e.g. 65 becomes "0.65".
    String str1 = Float.toString(PendingEffect.getIntensity(paramPendingEffect) / 100.0F);
    String str4;
    switch (str3)
    {
    case "beauty.faceFeatureLipsLut": 
      localBeautyController.updateBasicBeauty(1, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.hairColorLut": 
      // Hair color is reset when there is no lut or the intensity is not positive
      if ((!TextUtils.isEmpty(PendingEffect.getPath(paramPendingEffect))) && (PendingEffect.getIntensity(paramPendingEffect) > 0))
      {
        localHashMap.put("beauty.hairColor.lutPath", PendingEffect.getPath(paramPendingEffect));
        localHashMap.put("beauty.hairColor.strength", str1);
      }
      else
      {
        localHashMap.put("beauty.hairColor.lutPath", "");
        localHashMap.put("beauty.hairColor.strength", "0.0");
      }
      break;
    case "basicV7.natureFace": 
      // Face-shape presets store the subtype name as a key with a null value in addition to
      // selecting it through reshape.basicFaceSubType.
      str4 = "nature";
      localHashMap.put(str4, null);
      localHashMap.put("reshape.basicFaceSubType", str4);
      localHashMap.put(str3, str1);
      break;
    case "beauty.faceFeatureRedCheek": 
      localBeautyController.updateBasicBeauty(3, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "basicV7.maleGodFace": 
      str4 = "maleGod";
      localHashMap.put(str4, null);
      localHashMap.put("reshape.basicFaceSubType", str4);
      localHashMap.put(str3, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeShadow": 
      localBeautyController.updateBasicBeauty(4, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeSequins": 
      localBeautyController.updateBasicBeauty(7, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "basicV7.godnessFace": 
      str4 = "femaleGod";
      localHashMap.put(str4, null);
      localHashMap.put("reshape.basicFaceSubType", str4);
      localHashMap.put(str3, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeball": 
      localBeautyController.updateBasicBeauty(9, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyebrow": 
      localBeautyController.updateBasicBeauty(8, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyelash": 
      localBeautyController.updateBasicBeauty(6, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyelids": 
      localBeautyController.updateBasicBeauty(10, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeLiner": 
      localBeautyController.updateBasicBeauty(5, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.faceFeatureEyesMakeup.eyewocan": 
      localBeautyController.updateBasicBeauty(11, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    case "beauty.faceFeatureSoftlight": 
      localBeautyController.updateBasicBeauty(2, PendingEffect.getPath(paramPendingEffect), bool, str1);
      break;
    default: 
      localHashMap.put(str3, str1);
      break;
    }
    EffectSetter.updateProperties(localHashMap);
    // Skin segmentation is switched on once, the first time either black-alpha lut gets a positive
    // intensity, and this class never switches it off again.
    if ((!this.skinSegmentationEnabled) && ((PendingEffect.getName(paramPendingEffect).equals("beauty.lutBlackAlpha1")) || (PendingEffect.getName(paramPendingEffect).equals("beauty.lutBlackAlpha2"))) && (PendingEffect.getIntensity(paramPendingEffect) > 0))
    {
      setFeatureEnabled("ai.segmentation.skin.enable", true);
      this.skinSegmentationEnabled = true;
    }
    LightLogUtil.d("XmagicApi-Inner", "setEffectBeauty:" + localHashMap);
  }
  
  private void setLutEffect(PendingEffect paramPendingEffect)
  {
    HashMap localHashMap = new HashMap();
    localHashMap.put("lut.src", PendingEffect.getPath(paramPendingEffect));
    localHashMap.put("lut.intensity", Float.toString(PendingEffect.getIntensity(paramPendingEffect) / 100.0F));
    EffectSetter.updateProperties(localHashMap);
    LightLogUtil.d("XmagicApi-Inner", "setEffectLut:" + localHashMap);
  }
  
  private void setMakeupEffect(PendingEffect paramPendingEffect)
  {
    int j;
    boolean bool1;
    int i;
    boolean bool2;
    if (PendingEffect.getExtras(paramPendingEffect) != null)
    {
      // -1 is the marker for "no lut strength given"; the makeup.lutStrength property is only set
      // when a value other than -1 was parsed.
      j = -1;
      bool1 = "true".equals((String)PendingEffect.getExtras(paramPendingEffect).get("mergeWithCurrentMotion"));
      String str = (String)PendingEffect.getExtras(paramPendingEffect).get("makeupLutStrength");
      i = j;
      bool2 = bool1;
      if (!TextUtils.isEmpty(str)) {
        try
        {
          i = Integer.parseInt(str);
          bool2 = bool1;
        }
        catch (Exception localException)
        {
          i = -1;
          bool2 = bool1;
        }
      }
    }
    else
    {
      i = -1;
      bool2 = false;
    }
    // The package is loaded before its strength is set, so the strength applies to the newly
    // loaded makeup.
    EffectSetter.loadEffect(PendingEffect.getPath(paramPendingEffect), null, bool2);
    // With an empty path there is nothing loaded to scale, so makeup.strength is left alone.
    if (!TextUtils.isEmpty(PendingEffect.getPath(paramPendingEffect))) {
      EffectSetter.setProperty("makeup.strength", Float.toString(PendingEffect.getIntensity(paramPendingEffect) / 100.0F));
    }
    if (i != -1) {
      EffectSetter.setProperty("makeup.lutStrength", Float.toString(i / 100.0F));
    }
  }
  
  private void setMotionEffect(PendingEffect paramPendingEffect)
  {
    boolean bool = false;
    if ((PendingEffect.getExtras(paramPendingEffect) != null) && ("true".equals((String)PendingEffect.getExtras(paramPendingEffect).get("mergeWithCurrentMotion")))) {
      bool = true;
    }
    EffectSetter.loadEffect(PendingEffect.getPath(paramPendingEffect), null, bool);
    // A motion always runs at full makeup strength; the requested intensity is not used.
    EffectSetter.setProperty("makeup.strength", "1.0");
  }
  
  private int setSegmentationEffect(PendingEffect paramPendingEffect)
  {
    // Runs before any argument checks, so even a request that fails below still prepares
    // segmentation.
    prepareSegmentation();
    boolean bool2;
    String segType;
    String str1;
    String str3;
    String str5;
    if (PendingEffect.getExtras(paramPendingEffect) != null)
    {
      bool2 = "true".equals((String)PendingEffect.getExtras(paramPendingEffect).get("mergeWithCurrentMotion"));
      segType = (String)PendingEffect.getExtras(paramPendingEffect).get("segType");
      str1 = (String)PendingEffect.getExtras(paramPendingEffect).get("bgType");
      str3 = (String)PendingEffect.getExtras(paramPendingEffect).get("bgPath");
      str5 = (String)PendingEffect.getExtras(paramPendingEffect).get("keyColor");
    }
    else
    {
      bool2 = false;
      segType = null;
      str1 = null;
      str3 = null;
      str5 = null;
    }
    // Without a path or segType the request falls through to a plain load at the end.
    if ((!TextUtils.isEmpty(PendingEffect.getPath(paramPendingEffect))) && (segType != null))
    {
      if ((!segType.equals("green_background")) && (!segType.equals("custom_background")))
      {
        if (segType.equals("blur_background"))
        {
          int i = EffectSetter.loadEffect(PendingEffect.getPath(paramPendingEffect), null, bool2);
          // Unlike the other effects, blur strength is the raw intensity, not divided by 100: 65
          // becomes "65.0".
          EffectSetter.setProperty("seg_blur.strength", Float.toString(PendingEffect.getIntensity(paramPendingEffect)));
          return i;
        }
        return EffectSetter.loadEffect(PendingEffect.getPath(paramPendingEffect), null, bool2);
      }
      if (TextUtils.isEmpty(str3))
      {
        LightLogUtil.e("XmagicApi-Inner", "setEffectSegmentation custom background path empty");
        // Error results return 1; the success paths return whatever the load call returns.
        return 1;
      }
      if ((segType.equals("green_background")) && (!getLicenseChecker().isBeautyAuthorized("sticker_segment_body")))
      {
        LightLogUtil.e("XmagicApi-Inner", "setEffectSegmentation green background not authorized");
        return 1;
      }
      // Background type: "0" for image or pag, "1" for video
      if (TextUtils.isEmpty(str1))
      {
        // The type is guessed only when bgType is absent: a pag extension, then an image or video
        // MIME type from the file name; anything else fails.
        if (str3.toLowerCase().endsWith("pag"))
        {
          LightLogUtil.d("XmagicApi-Inner", "pag background");
          str1 = "0";
        }
        else
        {
          String str6 = URLConnection.getFileNameMap().getContentTypeFor(str3);
          if ((str6 != null) && (str6.contains("image")))
          {
            LightLogUtil.d("XmagicApi-Inner", "image background");
            str1 = "0";
          }
          else if ((str6 != null) && (str6.contains("video")))
          {
            LightLogUtil.d("XmagicApi-Inner", "video background");
            str1 = "1";
          }
          else
          {
            LightLogUtil.e("XmagicApi-Inner", "invalid bg type");
            str1 = null;
          }
        }
      }
      if (TextUtils.isEmpty(str1)) {
        return 1;
      }
      int i;
      if (str1.equals("0")) {
        i = 0;
      } else if (str1.equals("1")) {
        i = 1;
      } else {
        return 1;
      }
      // The background is set before the green-screen key color and the load, so the loaded effect
      // sees both.
      setSegmentationBackground(str3, i);
      if ((segType.equals("green_background")) && (!TextUtils.isEmpty(str5)))
      {
        int color;
        try
        {
          color = Color.parseColor(str5);
        }
        catch (IllegalArgumentException localIllegalArgumentException)
        {
          LightLogUtil.e("XmagicApi-Inner", "invalid key color");
          return 1;
        }
        // Channels are sent as 0..1 fractions, e.g. "#00FF00" gives [0, 1, 0], always with a
        // decimal point.
        String str6 = String.format(Locale.US, "{\"key_color\":[%f, %f, %f]}", new Object[] { Double.valueOf(Color.red(color) / 255.0), Double.valueOf(Color.green(color) / 255.0), Double.valueOf(Color.blue(color) / 255.0) });
        EffectSetter.setProperty("event.script.lightsdk.GreenScreenSetKeyColor", str6);
      }
      return EffectSetter.loadEffectWithCustomBackground(PendingEffect.getPath(paramPendingEffect), null, bool2, true);
    }
    return EffectSetter.loadEffect(PendingEffect.getPath(paramPendingEffect), null, bool2);
  }
  
  public boolean checkEffectsReady(String paramString)
  {
    ArrayList<String> localArrayList = getRequiredResources(paramString);
    // An effect with no known required resources counts as not ready.
    if ((localArrayList == null) || (localArrayList.size() == 0)) {
      return false;
    }
    for (String str : localArrayList)
    {
      // Resources without a recorded state count as ready; only a state that is recorded and not
      // TRUE blocks.
      if ((!TextUtils.isEmpty(str)) && (getResourceStates().containsKey(str)) && (!Boolean.TRUE.equals(getResourceStates().get(str)))) {
        return false;
      }
    }
    return true;
  }
  
  public boolean setEffect(String paramString1, int paramInt, String paramString2, Map<String, String> paramMap)
  {
    if (TextUtils.isEmpty(paramString1))
    {
      LightLogUtil.e("XmagicApi-Inner", "setEffect empty effect name");
      return false;
    }
    // Makeup under this name is applied at once through makeupHelper, not queued, so it can run
    // ahead of effects queued earlier.
    if (paramString1.equals("light.makeup"))
    {
      applyMakeup(paramInt, paramString2, paramMap);
      return true;
    }
    PendingEffect localPendingEffect = new PendingEffect(paramString1, paramInt, paramString2, paramMap);
    this.pendingEffects.add(localPendingEffect);
    return true;
  }
  
  @Override
  public void applyPendingEffects()
  {
    // The base class runs its own pending work first; the early return below only skips this
    // class's queue.
    super.applyPendingEffects();
    if (this.pendingEffects.isEmpty()) {
      return;
    }
    // Snapshot then remove just the snapshot, so effects queued by setEffect meanwhile are kept
    // for the next call instead of being lost or applied twice.
    ArrayList<PendingEffect> localArrayList = new ArrayList<>(this.pendingEffects);
    this.pendingEffects.removeAll(localArrayList);
    for (PendingEffect localPendingEffect : localArrayList) {
      dispatchEffect(localPendingEffect);
    }
  }
  
  /**
   * Holds one setEffect request until applyPendingEffects runs on the next pass. The fields are
   * only set in the constructor, and the extras map is stored by reference.
   */
  public class PendingEffect
  {
    private String name;
    private int intensity;
    private String path;
    private Map<String, String> extras;
    
    public PendingEffect(String paramString1, int paramInt, String paramString2, Map<String, String> paramMap)
    {
      this.name = paramString1;
      this.intensity = paramInt;
      this.path = paramString2;
      this.extras = paramMap;
    }
    
    public static String getName(PendingEffect paramPendingEffect)
    {
      return paramPendingEffect.name;
    }
    
    public static Map getExtras(PendingEffect paramPendingEffect)
    {
      return paramPendingEffect.extras;
    }
    
    public static String getPath(PendingEffect paramPendingEffect)
    {
      return paramPendingEffect.path;
    }
    
    public static int getIntensity(PendingEffect paramPendingEffect)
    {
      return paramPendingEffect.intensity;
    }
  }
}
