/*
 * Holds a saved working state: a film stack and a calculation cache, kept by reference with no
 * copy, under a name and a comment. Java serialization of a Project also needs both to be
 * serializable.
 */
package lordano.utils;

import java.io.Serializable;

import lordano.core.Ellipsometry.FilmStack;

/**
 * A saved working state: the filmstack and the calculation cache under a name and comment.
 */
public class Project implements Serializable {
  /**
   * Fixed, so changing the fields compatibly keeps older saved projects readable; a new value
   * makes them fail to load.
   */
  static final long serialVersionUID = -2265093171436880642L;

  private FilmStack filmStack;
  private Cache cache;
  private String name;
  private String comment;

  /**
   * The comment stays null until setComment.
   */
  public Project(FilmStack flm, Cache cache, String name) {
    filmStack = flm;
    this.cache = cache;
    this.name = name;
  }

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getComment() {
    return comment;
  }

  public void setComment(String comment) {
    this.comment = comment;
  }

  public Cache getCache() {
    return cache;
  }

  public void setCache(Cache cache) {
    this.cache = cache;
  }

  public FilmStack getFilmStack() {
    return filmStack;
  }

  public void setFilmStack(FilmStack flm) {
    filmStack = flm;
  }
}
