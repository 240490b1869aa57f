/*
 * Describes a rubric: names, an optional VAT group, a display colour, decimals and archived,
 * favorite and excluded flags. It is built from JSON or from explicit values.
 */
package com.evvador.datas;

import android.graphics.Color;

import org.json.JSONException;
import org.json.JSONObject;

public class Rubric {

	public static final int VIEW_ALL = -1;
	public static final int VIEW_FAVORITES = -4;
	public static final String DEFAULT_COLOR = "#53a7e0";

    private long id;
	private VATGroup tvaCode;
    private String name, shortName, hexadecimal;
	private int archived, decimals;
	private boolean favorite, excluded;

	public void setExcluded(boolean excluded) {
		this.excluded = excluded;
	}

	/**
	 * A tva_code read as the string "null" gives no VAT group, and any other value must parse as a
	 * long. favorite always starts false, archived stays the raw integer, and excluded is true
	 * only for 1.
	 */
	public Rubric(JSONObject item) throws JSONException {
		this(item.getLong("id"), item.getString("name"), item.getString("s_name")
		, item.getString("tva_code").equals("null") ? null : new VATGroup(item.getLong("tva_code")),
				false, item.getInt("archive"), item.getString("hexadecimal"), item.getInt("decimals")
				,item.getInt("excluded") == 1);
	}

	public Rubric(long id, String name, String shortName, VATGroup tvaCode) {
		// Defaults: not favorite, archived 0, DEFAULT_COLOR, zero decimals and not excluded.
		this(id, name, shortName, tvaCode, false, 0, DEFAULT_COLOR, 0, false);
	}

	public Rubric(long id, String name, String shortName, VATGroup tvaCode, boolean favorite, int archived, String hexadecimal, int decimals, boolean excluded) {
		this.id = id;
        this.name = name;
		this.shortName = shortName;
		this.tvaCode = tvaCode;
		this.favorite = favorite;
		this.archived = archived;
		this.hexadecimal = hexadecimal;
		this.decimals = decimals;
		this.excluded = excluded;
    }

	public void setHexadecimal(String hexadecimal) {
		this.hexadecimal = hexadecimal;
	}

	public String getHexadecimal() {
		return hexadecimal;
	}

	/**
	 * Color.parseColor throws IllegalArgumentException for text it cannot parse, so an unchecked
	 * hexadecimal from JSON can fail here.
	 */
	public int getColorInt() {
		return Color.parseColor(hexadecimal);
	}

	public boolean isExcluded() {
		return excluded;
	}

	public long getId() {
		return id;
	}

    public void setId(long id) {
        this.id = id;
    }

	public String getShortName() {
		return shortName;
	}

	public int getArchived() {
		return archived;
	}

	public void setArchived(int archived) {
		this.archived = archived;
	}

	public boolean isFavorite() {
		return favorite;
	}

	public void setFavorite(boolean favorite) {
		this.favorite = favorite;
	}

	/**
	 * A rubric is valid only with a non-blank name and short name and a VAT group whose id is
	 * above zero. A rubric with VAT id 0, or with no VAT group, fails. A null name or shortName
	 * throws NullPointerException.
	 */
	public boolean isValid() {
		return !name.trim().isEmpty() && !shortName.trim().isEmpty() && (tvaCode != null && tvaCode.getId() > 0);
	}

	public String getName() {
		return name;
	}

	public int getDecimals() {
		return decimals;
	}

	public void setDecimals(int decimals) {
		this.decimals = decimals;
	}

	public void setName(String name) {
        this.name = name;
    }

	@Override
	public String toString() {
		return name;
	}

	public VATGroup getTvaCode() {
		return tvaCode;
	}

}
