/*
 * An avatar animation read from config.json; animPath holds its folder.
 */
package com.tencent.xmagic.avatar;

public class AvatarAnimation {
    public String animPath;
}
