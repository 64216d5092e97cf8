/*
 * Singly linked list node that pairs a sprite animation with a depth value.
 */
package unnamed;

public final class ListNode {
  public ListNode next;
  public int depth;
  public SpriteAnimation entity;
}
