/*
 * Maps integer association-type codes to Android string resources and to resolved text: gendered
 * singular labels, plural labels, and a display line that joins a person name with a character
 * name. The text methods resolve codes through getResId or getManyResId and read the strings from
 * the application's Resources. A null type or an unmapped code yields an empty string rather than
 * null.
 */
package com.sytanor.android.util;

import android.content.res.Resources;
import android.text.TextUtils;

import com.sytanor.android.Sytanor;
import com.sytanor.android.R;

public final class AssocTypeUtil {
    private AssocTypeUtil() {

    }

    /**
     * Codes 1 to 13 are listed in ASSOC_TYPES; the combined code -10 is accepted by the lookups
     * but is not in that array.
     */
    public static final int ASSOC_TYPE_DIRECTOR = 1;
    public static final int ASSOC_TYPE_SCREENWRITER = 2;
    public static final int ASSOC_TYPE_MUSIC = 3;
    public static final int ASSOC_TYPE_CINEMATOGRAPHER = 4;
    public static final int ASSOC_TYPE_ORIGINAL_MATERIALS = 5;
    public static final int ASSOC_TYPE_ACTOR = 6;
    public static final int ASSOC_TYPE_SELF = 7;
    public static final int ASSOC_TYPE_VOICE = 8;
    public static final int ASSOC_TYPE_PRODUCER = 9;
    public static final int ASSOC_TYPE_MONTAGE = 10;
    public static final int ASSOC_TYPE_COSTUME_DESIGNER = 11;
    public static final int ASSOC_TYPE_ARCHIVAL_MATERIALS = 12;
    public static final int ASSOC_TYPE_GUEST = 13;
    public static final int ASSOC_TYPE_DIRECTOR_AND_SCREENWRITER = -10;
    /**
     * ASSOC_TYPES holds 13 codes in ascending order, from 1 to 13.
     */
    public static final int[] ASSOC_TYPES = new int[] {
            ASSOC_TYPE_DIRECTOR,
            ASSOC_TYPE_SCREENWRITER,
            ASSOC_TYPE_MUSIC,
            ASSOC_TYPE_CINEMATOGRAPHER,
            ASSOC_TYPE_ORIGINAL_MATERIALS,
            ASSOC_TYPE_ACTOR,
            ASSOC_TYPE_SELF,
            ASSOC_TYPE_VOICE,
            ASSOC_TYPE_PRODUCER,
            ASSOC_TYPE_MONTAGE,
            ASSOC_TYPE_COSTUME_DESIGNER,
            ASSOC_TYPE_ARCHIVAL_MATERIALS,
            ASSOC_TYPE_GUEST
    };

    /**
     * personSex 1 selects the female label for director, screenwriter, actor, producer and
     * montage; every other type ignores it. In those five cases the comparison unboxes personSex,
     * so a null personSex throws NullPointerException. An unknown code returns null.
     */
    public static Integer getResId(int assocType, Integer personSex) {
        Integer ret;
        switch (assocType) {
            // The combined code has no gendered variant and maps to the same resource in both
            // lookups.
            case ASSOC_TYPE_DIRECTOR_AND_SCREENWRITER:
                ret = R.string.assocType_producer_director;
                break;
            case ASSOC_TYPE_DIRECTOR:
                ret = (1 == personSex) ? R.string.assocType_director_female : R.string.assocType_director;
                break;
            case ASSOC_TYPE_SCREENWRITER:
                ret = (1 == personSex) ? R.string.assocType_screenwriter_female : R.string.assocType_screenwriter;
                break;
            case ASSOC_TYPE_MUSIC:
                ret = R.string.assocType_music;
                break;
            case ASSOC_TYPE_CINEMATOGRAPHER:
                ret = R.string.assocType_cinematographer;
                break;
            case ASSOC_TYPE_ORIGINAL_MATERIALS:
                ret = R.string.assocType_originalMaterials;
                break;
            case ASSOC_TYPE_ACTOR:
                ret = (1 == personSex) ? R.string.assocType_actor_female : R.string.assocType_actor;
                break;
            case ASSOC_TYPE_SELF:
                ret = R.string.assocType_self;
                break;
            case ASSOC_TYPE_VOICE:
                ret = R.string.assocType_voice;
                break;
            case ASSOC_TYPE_PRODUCER:
                ret = (1 == personSex) ? R.string.assocType_producer_female : R.string.assocType_producer;
                break;
            case ASSOC_TYPE_MONTAGE:
                ret = (1 == personSex) ? R.string.assocType_montage_female : R.string.assocType_montage;
                break;
            case ASSOC_TYPE_COSTUME_DESIGNER:
                ret = R.string.assocType_costume_designer;
                break;
            case ASSOC_TYPE_ARCHIVAL_MATERIALS:
                ret = R.string.assocType_archival_materials;
                break;
            case ASSOC_TYPE_GUEST:
                ret = R.string.assocType_guest;
                break;
            default:
                ret = null;
        }

        return ret;
    }
    
    /**
     * Types without a plural resource (music, cinematographer, original materials, self, voice,
     * costume designer, archival materials, guest, and the combined code) reuse the resource that
     * getResId returns for them.
     */
    public static Integer getManyResId(int assocType) {
        Integer ret;
        switch (assocType) {
            case ASSOC_TYPE_DIRECTOR_AND_SCREENWRITER:
                ret = R.string.assocType_producer_director;
                break;
            case ASSOC_TYPE_DIRECTOR:
                ret = R.string.assocType_director_many;
                break;
            case ASSOC_TYPE_SCREENWRITER:
                ret = R.string.assocType_screenwriter_many;
                break;
            case ASSOC_TYPE_MUSIC:
                ret = R.string.assocType_music;
                break;
            case ASSOC_TYPE_CINEMATOGRAPHER:
                ret = R.string.assocType_cinematographer;
                break;
            case ASSOC_TYPE_ORIGINAL_MATERIALS:
                ret = R.string.assocType_originalMaterials;
                break;
            case ASSOC_TYPE_ACTOR:
                ret = R.string.assocType_actor_many;
                break;
            case ASSOC_TYPE_SELF:
                ret = R.string.assocType_self;
                break;
            case ASSOC_TYPE_VOICE:
                ret = R.string.assocType_voice;
                break;
            case ASSOC_TYPE_PRODUCER:
                ret = R.string.assocType_producer_many;
                break;
            case ASSOC_TYPE_MONTAGE:
                ret = R.string.assocType_montage_many;
                break;
            case ASSOC_TYPE_COSTUME_DESIGNER:
                ret = R.string.assocType_costume_designer;
                break;
            case ASSOC_TYPE_ARCHIVAL_MATERIALS:
                ret = R.string.assocType_archival_materials;
                break;
            case ASSOC_TYPE_GUEST:
                ret = R.string.assocType_guest;
                break;
            default:
                ret = null;
        }
        return ret;
    }

    /**
     * Reads the string through Sytanor.getApp(), so the application object must exist before this
     * is called. A null type or a code that getManyResId does not map returns "".
     */
    public static String getManyDescription(Integer assocType) {
        String description = "";
        if (assocType != null) {
            Integer id = getManyResId(assocType);
            if (id != null) {
                Resources res = Sytanor.getApp().getResources();
                description = res.getString(id);
            }
        }
        return description;
    }

    /**
     * personSex is passed through unchanged, so a null sex throws only for the five gendered types
     * and only when assocType is not null.
     */
    public static String getDescription(Integer assocType, Integer personSex) {
        String description = "";
        if (assocType != null) {
            Integer id = getResId(assocType, personSex);
            if (id != null) {
                Resources res = Sytanor.getApp().getResources();
                description = res.getString(id);
            }
        }
        return description;
    }
    
    public static String getDescription(int assocType, String personName, String characterName, boolean includeAssocTypeName) {
    	// 2 is not equal to 1, so this overload always chooses the non-female labels.
    	return getDescription(assocType, personName, characterName, 2, includeAssocTypeName);
    }

    /**
     * Actors show only the person name, because the character name added at the end identifies the
     * role; for example "Jan Nowak" playing "Hamlet" gives "Jan Nowak Hamlet". Other types show
     * the person name, or else the type label when includeAssocTypeName is true, or else nothing.
     */
    public static String getDescription(int assocType, String personName, String characterName, int sex, boolean includeAssocTypeName) {
        StringBuilder result = new StringBuilder();
        switch(assocType) {
        case ASSOC_TYPE_ACTOR:
            String p1 = "";
            if (!TextUtils.isEmpty(personName)) {
                p1 = personName;
            }

            result.append(p1);
            break;
        default:
            // The int arguments are boxed and call the Integer overload, and the label is resolved
            // even when the person name wins, so resources are read on every non-actor call.
            String assocTypeName = getDescription(assocType, sex);
            String personTxt;

            if (StringUtil.hasText(personName)) {
                personTxt = personName;
            } else if (includeAssocTypeName && StringUtil.hasText(assocTypeName)) {
                personTxt = assocTypeName;
            } else {
                personTxt = "";
            }

            result.append(personTxt);
        }

        // The space is added even when the person part is empty, so a character with no person
        // gives " Hamlet".
        result.append(StringUtil.hasText(characterName) ? " " + characterName : "");
    	
    	return result.toString();
    }

}
