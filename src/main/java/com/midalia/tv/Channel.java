/*
 * Holds one TV channel's id, number, name, logo and stream addresses, and a favourite flag. The
 * favourite flag is the only field that can change after construction. Being Serializable lets
 * channel lists travel in Intent extras, and compareTo orders channels by name for
 * Collections.sort.
 */
package com.midalia.tv;

import java.io.Serializable;

public class Channel implements Serializable, Comparable {

    private int id, number;
    private String name, logoUrl, streamUrl;
    private boolean favorite;

    /**
     * The argument order differs from the field order: the logo address comes before the name, and
     * the number follows the stream address.
     */
    public Channel(int id, String logoUrl, String name, String streamUrl, int number, boolean favorite) {
        this.id = id;
        this.logoUrl = logoUrl;
        this.name = name;
        this.streamUrl = streamUrl;
        this.number = number;
        this.favorite = favorite;
    }

    public int getId() {
        return id;
    }

    public int compareByName(Channel channel) {
        // Plain String order, so the comparison is case-sensitive and "Zed" sorts before "abc".
        return name.compareTo(channel.name);
    }

    public void setFavorite(boolean favorite) {
        this.favorite = favorite;
    }

    public String getLogoUrl() {
        return logoUrl;
    }

    public String getName() {
        return name;
    }

    @Override
    public int compareTo(Object channel) {
        return compareByName((Channel) channel);
    }

    public String getStreamUrl() {
        return streamUrl;
    }

    public int getNumber() {
        return number;
    }

    public boolean isFavorite() {
        return favorite;
    }
}
