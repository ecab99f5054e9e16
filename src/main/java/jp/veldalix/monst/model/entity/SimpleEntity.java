/*
 * Plain mutable holder with a getter and a setter for each field; id is 0 and name null until set.
 */
package jp.veldalix.monst.model.entity;

/**
 * An id and a name, as read by SimpleEntityTypeAdapter.
 */
public class SimpleEntity {
  private int id;
  private String name;

  public int getId() {
    return id;
  }

  public String getName() {
    return name;
  }

  public void setId(int id) {
    this.id = id;
  }

  public void setName(String name) {
    this.name = name;
  }
}
