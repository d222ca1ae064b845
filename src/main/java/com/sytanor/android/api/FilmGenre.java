package com.sytanor.android.api;

/**
 * A film genre from the configuration ("mainGenres"). Two genres are equal when their ids are.
 */
public class FilmGenre {

    private final long id;
    private final String name;

    public FilmGenre(long id, String name) {
        this.id = id;
        this.name = name;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    /**
     * The name, as shown by the genre filter's ArrayAdapter.
     */
    @Override
    public String toString() {
        return name;
    }

    @Override
    public int hashCode() {
        return (int) (id ^ (id >>> 32));
    }

    @Override
    public boolean equals(Object o) {
        if (o == null || !(o instanceof FilmGenre)) {
            return false;
        }
        return ((FilmGenre) o).id == this.id;
    }
}
