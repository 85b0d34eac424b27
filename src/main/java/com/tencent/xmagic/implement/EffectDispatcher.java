/*
 * Applies beauty, makeup, motion, LUT and background-segmentation effects by turning requests into
 * engine properties and effect loads. setEffect handles "light.makeup" at once through
 * makeupHelper and queues every other request as a PendingEffect in a concurrent set.
 * applyPendingEffects first runs the base class's own pending work, then drains a snapshot of that
 * set. dispatchEffect routes each queued effect by name to one of five handlers, which pass scaled
 * strength strings to EffectSetter or BeautyController. The pending set and the skin-segmentation
 * flag are the only state shared between calls.
 */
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
   * Duplicates are not merged, because PendingEffect does not override equals: two calls for the
   * same effect both get queued and both get applied, in the order they were added. The
   * copy-on-write set lets setEffect add entries while applyPendingEffects iterates its snapshot.
   */
  private final Set<PendingEffect> pendingEffects = new CopyOnWriteArraySet<>();
  private TEMakeupHelper makeupHelper = new TEMakeupHelper();
  /**
   * Set by the first positive lutBlackAlpha1 or lutBlackAlpha2 request and never cleared here, so
   * skin segmentation is switched on at most once per instance.
   */
  private boolean skinSegmentationEnabled = false;
  
  public EffectDispatcher(Context context, String resPath, XmagicApi.OnXmagicPropertyErrorListener propertyErrorListener)
  {
    super(context, resPath, propertyErrorListener);
  }
  
  /**
   * An empty or null path clears the makeup instead of setting it. The LUT strength defaults to 0,
   * and unparsable text such as "abc" also leaves it at 0 because the exception is swallowed. The
   * raw integer goes to the helper unscaled, unlike setMakeupEffect, which divides by 100 and uses
   * -1 for "not given".
   */
  private void applyMakeup(int intensity, String path, Map<String, String> extras)
  {
    if (TextUtils.isEmpty(path))
    {
      this.makeupHelper.clearMakeup(this);
      return;
    }
    int lutStrength = 0;
    if (extras != null)
    {
      String lutStrengthText = extras.get("makeupLutStrength");
      if (!TextUtils.isEmpty(lutStrengthText)) {
        try
        {
          lutStrength = Integer.parseInt(lutStrengthText);
        }
        catch (Exception e) {}
      }
    }
    this.makeupHelper.setMakeup(this, path, intensity, lutStrength);
  }
  
  /**
   * Any name other than the four listed falls through to setBeautyEffect, so beauty items need no
   * explicit entry here. The name cannot be null, since setEffect rejects empty names. The status
   * returned by setSegmentationEffect is discarded.
   */
  private void dispatchEffect(PendingEffect effect)
  {
    if (PendingEffect.getName(effect).equals("motion")) {
      setMotionEffect(effect);
    } else if (PendingEffect.getName(effect).equals("makeup")) {
      setMakeupEffect(effect);
    } else if (PendingEffect.getName(effect).equals("segmentation")) {
      setSegmentationEffect(effect);
    } else if (PendingEffect.getName(effect).equals("lut")) {
      setLutEffect(effect);
    } else {
      setBeautyEffect(effect);
    }
  }
  
  /**
   * The request name is mapped to an engine key through resolvePropertyKey. Makeup-slot keys go
   * directly to BeautyController with an enabled flag, and every other key is collected into one
   * property map.
   */
  private void setBeautyEffect(PendingEffect effect)
  {
    BeautyController beautyController = EffectSetter.getBeautyController();
    Map<String, String> properties = new HashMap<>();
    String propertyKey = resolvePropertyKey(PendingEffect.getName(effect));
    boolean enabled = true;
    // A zero or negative intensity disables controller-based items, but the strength is still
    // passed along.
    if (PendingEffect.getIntensity(effect) <= 0) {
      enabled = false;
    }
    // Intensity is scaled by one hundredth: 80 becomes "0.8", and -10 becomes "-0.1".
    String strength = Float.toString(PendingEffect.getIntensity(effect) / 100.0F);
    String faceSubType;
    switch (propertyKey)
    {
    case "beauty.faceFeatureLipsLut": 
      beautyController.updateBasicBeauty(1, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.hairColorLut": 
      // Hair color is reset when there is no lut or the intensity is not positive
      if ((!TextUtils.isEmpty(PendingEffect.getPath(effect))) && (PendingEffect.getIntensity(effect) > 0))
      {
        properties.put("beauty.hairColor.lutPath", PendingEffect.getPath(effect));
        properties.put("beauty.hairColor.strength", strength);
      }
      else
      {
        properties.put("beauty.hairColor.lutPath", "");
        properties.put("beauty.hairColor.strength", "0.0");
      }
      break;
    // Each face preset stores its subtype name as a key with a null value and also names it under
    // reshape.basicFaceSubType, next to the preset's own strength.
    case "basicV7.natureFace": 
      faceSubType = "nature";
      properties.put(faceSubType, null);
      properties.put("reshape.basicFaceSubType", faceSubType);
      properties.put(propertyKey, strength);
      break;
    case "beauty.faceFeatureRedCheek": 
      beautyController.updateBasicBeauty(3, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "basicV7.maleGodFace": 
      faceSubType = "maleGod";
      properties.put(faceSubType, null);
      properties.put("reshape.basicFaceSubType", faceSubType);
      properties.put(propertyKey, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeShadow": 
      beautyController.updateBasicBeauty(4, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeSequins": 
      beautyController.updateBasicBeauty(7, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "basicV7.godnessFace": 
      faceSubType = "femaleGod";
      properties.put(faceSubType, null);
      properties.put("reshape.basicFaceSubType", faceSubType);
      properties.put(propertyKey, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeball": 
      beautyController.updateBasicBeauty(9, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyebrow": 
      beautyController.updateBasicBeauty(8, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyelash": 
      beautyController.updateBasicBeauty(6, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyelids": 
      beautyController.updateBasicBeauty(10, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyeLiner": 
      beautyController.updateBasicBeauty(5, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.faceFeatureEyesMakeup.eyewocan": 
      beautyController.updateBasicBeauty(11, PendingEffect.getPath(effect), enabled, strength);
      break;
    case "beauty.faceFeatureSoftlight": 
      beautyController.updateBasicBeauty(2, PendingEffect.getPath(effect), enabled, strength);
      break;
    default: 
      properties.put(propertyKey, strength);
      break;
    }
    // This runs even when a controller case left the map empty.
    EffectSetter.updateProperties(properties);
    // The check uses the raw effect name rather than the resolved key.
    if ((!this.skinSegmentationEnabled) && ((PendingEffect.getName(effect).equals("beauty.lutBlackAlpha1")) || (PendingEffect.getName(effect).equals("beauty.lutBlackAlpha2"))) && (PendingEffect.getIntensity(effect) > 0))
    {
      setFeatureEnabled("ai.segmentation.skin.enable", true);
      this.skinSegmentationEnabled = true;
    }
    LightLogUtil.d("XmagicApi-Inner", "setEffectBeauty:" + properties);
  }
  
  /**
   * Path and intensity are forwarded without validation, so an empty or null path reaches the
   * engine as is. Intensity 50 becomes "0.5".
   */
  private void setLutEffect(PendingEffect effect)
  {
    Map<String, String> properties = new HashMap<>();
    properties.put("lut.src", PendingEffect.getPath(effect));
    properties.put("lut.intensity", Float.toString(PendingEffect.getIntensity(effect) / 100.0F));
    EffectSetter.updateProperties(properties);
    LightLogUtil.d("XmagicApi-Inner", "setEffectLut:" + properties);
  }
  
  /**
   * The value -1 means no LUT strength was supplied. It is used when extras are missing, the key
   * is absent, or the text fails to parse, so an explicit "-1" is also ignored. For example, "60"
   * gives makeup.lutStrength "0.6".
   */
  private void setMakeupEffect(PendingEffect effect)
  {
    int lutStrength;
    boolean merge;
    if (PendingEffect.getExtras(effect) != null)
    {
      lutStrength = -1;
      merge = "true".equals(PendingEffect.getExtras(effect).get("mergeWithCurrentMotion"));
      String lutStrengthText = PendingEffect.getExtras(effect).get("makeupLutStrength");
      if (!TextUtils.isEmpty(lutStrengthText)) {
        try
        {
          lutStrength = Integer.parseInt(lutStrengthText);
        }
        catch (Exception e)
        {
          lutStrength = -1;
        }
      }
    }
    else
    {
      lutStrength = -1;
      merge = false;
    }
    // The effect is loaded even with an empty path, but makeup strength is only set when a path
    // exists.
    EffectSetter.loadEffect(PendingEffect.getPath(effect), null, merge);
    if (!TextUtils.isEmpty(PendingEffect.getPath(effect))) {
      EffectSetter.setProperty("makeup.strength", Float.toString(PendingEffect.getIntensity(effect) / 100.0F));
    }
    if (lutStrength != -1) {
      EffectSetter.setProperty("makeup.lutStrength", Float.toString(lutStrength / 100.0F));
    }
  }
  
  /**
   * Motion effects ignore intensity: strength is always fixed at "1.0" after loading.
   */
  private void setMotionEffect(PendingEffect effect)
  {
    boolean merge = false;
    if ((PendingEffect.getExtras(effect) != null) && ("true".equals(PendingEffect.getExtras(effect).get("mergeWithCurrentMotion")))) {
      merge = true;
    }
    EffectSetter.loadEffect(PendingEffect.getPath(effect), null, merge);
    EffectSetter.setProperty("makeup.strength", "1.0");
  }
  
  /**
   * Returns 1 when validation fails; otherwise it returns the result of the loader call. Plain
   * load happens when there is no path or no segType. Blur loads and then sets an unscaled
   * strength, so 30 becomes "30.0". Green and custom backgrounds need a background path, and green
   * also needs a license. With those in place, it resolves the background type, installs the
   * background and key colour, then loads with the custom background.
   */
  private int setSegmentationEffect(PendingEffect effect)
  {
    prepareSegmentation();
    boolean merge;
    String segType;
    String bgType;
    String bgPath;
    String keyColor;
    if (PendingEffect.getExtras(effect) != null)
    {
      merge = "true".equals(PendingEffect.getExtras(effect).get("mergeWithCurrentMotion"));
      segType = PendingEffect.getExtras(effect).get("segType");
      bgType = PendingEffect.getExtras(effect).get("bgType");
      bgPath = PendingEffect.getExtras(effect).get("bgPath");
      keyColor = PendingEffect.getExtras(effect).get("keyColor");
    }
    else
    {
      merge = false;
      segType = null;
      bgType = null;
      bgPath = null;
      keyColor = null;
    }
    // Other segType values, such as "blur_background" or unrecognised names, are handled by the
    // inner branch. Green and custom fall through past it.
    if ((!TextUtils.isEmpty(PendingEffect.getPath(effect))) && (segType != null))
    {
      if ((!segType.equals("green_background")) && (!segType.equals("custom_background")))
      {
        if (segType.equals("blur_background"))
        {
          int result = EffectSetter.loadEffect(PendingEffect.getPath(effect), null, merge);
          EffectSetter.setProperty("seg_blur.strength", Float.toString(PendingEffect.getIntensity(effect)));
          return result;
        }
        return EffectSetter.loadEffect(PendingEffect.getPath(effect), null, merge);
      }
      if (TextUtils.isEmpty(bgPath))
      {
        LightLogUtil.e("XmagicApi-Inner", "setEffectSegmentation custom background path empty");
        return 1;
      }
      if ((segType.equals("green_background")) && (!getLicenseChecker().isBeautyAuthorized("sticker_segment_body")))
      {
        LightLogUtil.e("XmagicApi-Inner", "setEffectSegmentation green background not authorized");
        return 1;
      }
      // Background type: "0" for image or pag, "1" for video
      if (TextUtils.isEmpty(bgType))
      {
        // The check is a plain suffix test, so any lower-cased path ending in "pag" is treated as
        // an image-type background.
        if (bgPath.toLowerCase().endsWith("pag"))
        {
          LightLogUtil.d("XmagicApi-Inner", "pag background");
          bgType = "0";
        }
        else
        {
          // The MIME type is guessed from the file name alone. For example, "bg.jpg" maps to an
          // image type and gives "0", while an unknown extension yields null and the call fails.
          String mimeType = URLConnection.getFileNameMap().getContentTypeFor(bgPath);
          if ((mimeType != null) && (mimeType.contains("image")))
          {
            LightLogUtil.d("XmagicApi-Inner", "image background");
            bgType = "0";
          }
          else if ((mimeType != null) && (mimeType.contains("video")))
          {
            LightLogUtil.d("XmagicApi-Inner", "video background");
            bgType = "1";
          }
          else
          {
            LightLogUtil.e("XmagicApi-Inner", "invalid bg type");
            bgType = null;
          }
        }
      }
      if (TextUtils.isEmpty(bgType)) {
        return 1;
      }
      int backgroundType;
      // An explicit bgType other than "0" or "1", such as "2", is rejected here. The background is
      // therefore never installed in that case.
      if (bgType.equals("0")) {
        backgroundType = 0;
      } else if (bgType.equals("1")) {
        backgroundType = 1;
      } else {
        return 1;
      }
      // The background is installed before the key colour and before loading. A later key-colour
      // parse failure still leaves this background set.
      setSegmentationBackground(bgPath, backgroundType);
      if ((segType.equals("green_background")) && (!TextUtils.isEmpty(keyColor)))
      {
        int color;
        try
        {
          // Color.parseColor accepts "#RRGGBB", "#AARRGGBB" and some colour names; any alpha is
          // dropped below.
          color = Color.parseColor(keyColor);
        }
        catch (IllegalArgumentException e)
        {
          LightLogUtil.e("XmagicApi-Inner", "invalid key color");
          return 1;
        }
        // Channels are sent as 0..1 fractions, e.g. "#00FF00" gives [0, 1, 0], always with a
        // decimal point.
        String keyColorJson = String.format(Locale.US, "{\"key_color\":[%f, %f, %f]}", Color.red(color) / 255.0, Color.green(color) / 255.0, Color.blue(color) / 255.0);
        EffectSetter.setProperty("event.script.lightsdk.GreenScreenSetKeyColor", keyColorJson);
      }
      return EffectSetter.loadEffectWithCustomBackground(PendingEffect.getPath(effect), null, merge, true);
    }
    return EffectSetter.loadEffect(PendingEffect.getPath(effect), null, merge);
  }
  
  /**
   * Returns false when the effect has no resource list. A resource blocks readiness only if it is
   * non-empty, has a recorded state, and that state is not TRUE. For example, the list ["a", ""]
   * with states {a: true} is ready, and a resource missing from the state map counts as ready.
   */
  public boolean checkEffectsReady(String effectName)
  {
    ArrayList<String> resources = getRequiredResources(effectName);
    if ((resources == null) || (resources.size() == 0)) {
      return false;
    }
    for (String resource : resources)
    {
      if ((!TextUtils.isEmpty(resource)) && (getResourceStates().containsKey(resource)) && (!Boolean.TRUE.equals(getResourceStates().get(resource)))) {
        return false;
      }
    }
    return true;
  }
  
  /**
   * Returning true means accepted, not applied: queued effects take effect only on the next
   * applyPendingEffects call. Only "light.makeup" bypasses the queue and is applied immediately.
   */
  public boolean setEffect(String effectName, int intensity, String path, Map<String, String> extras)
  {
    if (TextUtils.isEmpty(effectName))
    {
      LightLogUtil.e("XmagicApi-Inner", "setEffect empty effect name");
      return false;
    }
    if (effectName.equals("light.makeup"))
    {
      applyMakeup(intensity, path, extras);
      return true;
    }
    PendingEffect effect = new PendingEffect(effectName, intensity, path, extras);
    this.pendingEffects.add(effect);
    return true;
  }
  
  @Override
  public void applyPendingEffects()
  {
    // The base class's pending work runs before this class's effects on every call, even when
    // nothing is queued here.
    super.applyPendingEffects();
    if (this.pendingEffects.isEmpty()) {
      return;
    }
    // Snapshot then remove just the snapshot, so effects queued by setEffect meanwhile are kept
    // for the next call instead of being lost or applied twice.
    ArrayList<PendingEffect> effects = new ArrayList<>(this.pendingEffects);
    this.pendingEffects.removeAll(effects);
    // Effects are dispatched in the order they were queued, so a later request for the same item
    // overrides an earlier one within the same pass.
    for (PendingEffect effect : effects) {
      dispatchEffect(effect);
    }
  }
  
  /**
   * Holds one queued request exactly as setEffect received it. The extras map is kept by
   * reference, not copied, so later changes by the caller are seen at dispatch time. Its accessors
   * are static and take the instance as an argument.
   */
  public class PendingEffect
  {
    private String name;
    private int intensity;
    private String path;
    private Map<String, String> extras;
    
    public PendingEffect(String name, int intensity, String path, Map<String, String> extras)
    {
      this.name = name;
      this.intensity = intensity;
      this.path = path;
      this.extras = extras;
    }
    
    public static String getName(PendingEffect effect)
    {
      return effect.name;
    }
    
    public static Map<String, String> getExtras(PendingEffect effect)
    {
      return effect.extras;
    }
    
    public static String getPath(PendingEffect effect)
    {
      return effect.path;
    }
    
    public static int getIntensity(PendingEffect effect)
    {
      return effect.intensity;
    }
  }
}
