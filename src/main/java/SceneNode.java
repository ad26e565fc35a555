/*
 * Loads a scripted container from a binary record, builds its child objects, and lets input move a
 * selection among the children that have a positive id. Positions and sizes use 12 fractional
 * bits, so a pixel value is shifted left by 12 before it is stored. The constructors reset the
 * child list and fill the clip rectangle with the screen. loadFromData creates each child and
 * passes it through acceptChild and addChild, which fill the items list. chooseTarget picks the
 * first selection. update then moves or confirms the selection, updateMarkers moves the follower
 * and marker objects to match it, and leave disposes the children.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// SceneNode — container/scene scripted object
public class SceneNode extends GameObject {
  public Image   background;      // 背景圖片
  public int     fillColor;       // 背景色
  public GameObject topNode;      // kind 99 的子物件
  public GameObject bottomNode;   // kind 98 的子物件
  public GameObject targetNode;   // kind 100 的子物件，跟隨選中項目
  /**
   * Nothing here changes these from zero, so targetNode lands on the selected item's own position
   * unless other code sets them.
   */
  public int     offsetX = 0, offsetY = 0;  // 選中項目跟隨位移

  /**
   * Filled only by setRect; entries 2 and 3 are absolute right and bottom edges, and width and
   * height are derived from them.
   */
  public int[]   clipRect = new int[4];   // 容器邊界
  /**
   * Recomputed from posX and posY plus width and height in resetBounds, setRect and layout, so it
   * follows the node's position while clipRect does not.
   */
  public int[]   bounds = new int[4];     // 容器範圍 (左、上、右、下)
  public int     width;           // 容器寬度
  public int     height;          // 容器高度
  public int     typeId;          // 場景類型
  /**
   * List order is the order used by paint and tick; sortChildrenIfDirty reorders it by ascending
   * sortKey.
   */
  public Vector  children;        // 所有子 GameObject
  public boolean showBackground;  // 容器是否繪製背景

  private Waypoint markerA;       // typeId 26 時 kind 200 的子物件
  private Waypoint markerB;       // typeId 26 時 kind 201 的子物件
  /**
   * Created on first use by insertSorted and kept in ascending kind order; it stays null if no
   * child with a positive id is accepted.
   */
  public Vector items;            // 可選取的子物件列表（id > 0）
  public GameObject selected;     // 目前選中的項目
  /**
   * Set by addChild and cleared only after a sort, so sortChildrenIfDirty does no work until the
   * next child arrives.
   */
  public boolean childrenDirty;


  // 1) 建構子
  public SceneNode(int typeId) {
    this.typeId = typeId;
    showBackground = true;
    resetBounds();
  }

  public SceneNode() {
    // A typeId of -1 makes loadFromData skip loading entirely.
    typeId = -1;
    showBackground = false;
    resetBounds();
  }

  // 2) 重置 children 與邊界
  private final void resetBounds() {
    children = new Vector();
    // 設定整個螢幕為裁切範圍
    setRect(0, 0,
        (PetsApp.app.screenWidth << 12) , // 螢幕寬度 * 4096
        (PetsApp.app.screenHeight << 12)  // 螢幕高度 * 4096
    );
    // With a 240-pixel-wide screen, setRect stores right = 240 << 12 = 983040, so width is 983040
    // and bounds[2] is posX + 983040.
    bounds[0] = posX;
    bounds[1] = posY;
    bounds[2] = bounds[0] + width;
    bounds[3] = bounds[1] + height;
  }

  // 3) 更新 children 排序
  public final void sortChildrenIfDirty() {
    // 只有在有兩個以上元件 時才進行排序
    if (children.size() > 1 && childrenDirty) {
      sortRange(0, children.size() - 1, children);
      childrenDirty = false;
    }
  }

//遞迴快速排序
  public final void sortRange(int left, int right, Vector v) {
    // In-place quicksort by ascending sortKey over the inclusive index range left to right; an
    // empty or single-element range returns at once.
    int lo = left;
    int hi = right;
    if (lo >= hi) return;
    // 只剩兩個元件時，直接比較交換
    if (lo == hi - 1) {
      if (((GameObject)v.elementAt(lo)).sortKey
          > ((GameObject)v.elementAt(hi)).sortKey) {
        Object tmp = v.elementAt(lo);
        v.setElementAt(v.elementAt(hi), lo);
        v.setElementAt(tmp, hi);
      }
      return;
    }
    // 2. quick sort
    Object pivot = v.elementAt((lo + hi) >> 1);
    // 將 pivot 移到最右邊
    v.setElementAt(v.elementAt(hi), (lo + hi) >> 1);
    // The middle element is the pivot and is parked at hi so the scans below never move it; for lo
    // 0 and hi 4 the pivot is element 2.
    v.setElementAt(pivot, hi);
    // 正式區間排序
    while (lo < hi) {
      // lo advances past keys no larger than the pivot, and hi then retreats past keys no smaller;
      // both scans stop when lo meets hi.
      for ( ;
           (((GameObject)v.elementAt(lo)).sortKey
           <= ((GameObject)pivot).sortKey) && lo < hi; ++lo);
      for ( ;
           (((GameObject)pivot).sortKey
           <= ((GameObject)v.elementAt(hi)).sortKey) && lo < hi; --hi);
      // Swaps a pair that sits on the wrong sides of the pivot.
      if (lo < hi) {
        Object tmp = v.elementAt(lo);
        v.setElementAt(v.elementAt(hi), lo);
        v.setElementAt(tmp, hi);
      }
    }
    // pivot 放到正確位置
    v.setElementAt(v.elementAt(hi), right);
    // After the loop lo equals hi; that element moves to right, where the pivot was parked, and
    // the pivot takes slot hi, its final place.
    v.setElementAt(pivot, hi);
    // 遞迴排序左右兩半
    sortRange(left, lo - 1, v);
    // Both halves leave out the pivot slot, and a half that is empty stops at the lo >= hi check.
    sortRange(hi + 1, right, v);
  }

  // 2. 管理 children 的方法
  public final void addChild(GameObject child) {
    // Adding a child does not put it into items; loadFromData calls acceptChild for that before
    // addChild.
    children.addElement(child);
    child.parent = this;
    childrenDirty = true;
  }
  public final void removeAllChildren() {
    for (int i = 0; i < children.size(); i++) {
      ((GameObject) children.elementAt(i)).dispose();
    }
    children.removeAllElements();
  }

  /**
   * All four arguments are fixed-point, with right and bottom as absolute edges rather than sizes.
   */
  public final void setRect(int left, int top, int right, int bottom) {
    clipRect[0] = left;               // 裁切左
    clipRect[1] = top;                // 裁切上
    clipRect[2] = right;              // 裁切右 (絕對座標)
    clipRect[3] = bottom;             // 裁切下 (絕對座標)
    width = right - left;             // 實際寬度
    height = bottom - top;            // 實際高度
    bounds[0] = posX;
    bounds[1] = posY;
    bounds[2] = bounds[0] + width;
    bounds[3] = bounds[1] + height;
  }


  /**
   * With no items the selection is cleared. For typeId 26 it first looks for the item whose id
   * equals app.currentId. A node whose selection is still null falls back to the first item. The
   * method always returns 0.
   */
  public int chooseTarget() {
    // 狀況 A：沒有任何可用目標（items 為 null 或空）
    if (items == null || items.size() <= 0) {
      selected = null;
    } else{
      if (this.typeId == 26) {
        PetsApp app = PetsApp.app;
        if (app.getMode() == 0) {
          // bottomNode must be a Waypoint here, or the cast throws ClassCastException.
          if (bottomNode != null) {
            ((Waypoint)bottomNode).setLink(5);
          }
        }
        int i = items.size();
        // The scan runs from the end, so if two items share the id, the one nearer the end wins.
        while (--i >= 0) {
          GameObject go = (GameObject) items.elementAt(i);
          if ((go != null) && (go.id == app.currentId)) {
            selected = go;
            break;
          }
        }
      }
      // Only a null selection falls back to item 0; a selection that is already set is kept.
      if (selected == null) {
        selected = (GameObject) items.elementAt(0);
      }
      updateMarkers();
    }
    return 0;
  }

  /**
   * For typeId 26 the player is cleared first, then every child is disposed; the return value is
   * always 0.
   */
  public int leave() {
    if (typeId == 26) {
      PetsApp app = PetsApp.app;
      app.clearPlayer();
    }
    removeAllChildren();
    return 0;
  }

  public int loadFromData(int resId) {
    if (typeId > -1) {
      // The record is fetched by typeId. Its header takes 23 bytes: 4 skipped, 1 child count, 4
      // image id, 4 fill colour, 2 x, 2 y, 2 skipped, 2 width and 2 height.
      byte[] obj = PetsApp.loadData(typeId);
      if (obj != null) {
        //資料讀取
        int i = 0;
        int[] rect;
        i += 4; //container （4）
        // The count is read unsigned, so it ranges from 0 to 255.
        int j = obj[i++] & 0xFF; // 子物件數量 (1)
        int k = 0;

        int imageResId = PetsApp.readInt(obj, i); // 背景圖片 （4）
        i += 4;
        // A negative id leaves background null, and paint then fills with fillColor instead.
        if (imageResId > -1) {
          background = PetsApp.loadImage(imageResId);
        }

        fillColor = PetsApp.readInt(obj, i); //清空畫面顏色 （4）
        i += 4;

        //圖片範圍
        rect = new int[4];

        int x = PetsApp.readShort(obj, i) ;
        // Header shorts are pixels; x = 10 becomes 10 << 12 = 40960.
        rect[0] = x << 12;
        i += 2;
        x = PetsApp.readShort(obj, i);
        rect[1] = x << 12;
        i += 2;


        i += 2; // 略過 （2）
        x = PetsApp.readShort(obj, i);
        rect[2] = x << 12;
        this.spanX = rect[2];
        i += 2;
        x = PetsApp.readShort(obj, i);
        rect[3] = x << 12;
        this.spanY = rect[3];
        i += 2;
        // Width and height are turned into far edges; x 10 and width 100 give setRect(40960, …,
        // 450560, …).
        setRect(rect[0], rect[1], rect[0] + rect[2], rect[1] +
                rect[3]);

        for (k = 0; k < j; k++) {
          // Each child starts with a type byte and 17 common bytes: kind, id, visible flag, x, y,
          // angle, width and height. Type 2 adds 5 more bytes and type 3 adds 17.
          int type = obj[i++] & 0xFF; //型態 （1）
          GameObject entry = null;
          switch (type) {
            case 1: //一般Obj
              entry = new GameObject();
              break;
            case 2:
              entry = new Actor();
              break;
            case 3:
              entry = new Waypoint();
              break;
            case 4:
              entry = new GameObject();
              entry.state = 0;
              break;
            default:
              continue;
          }
          if (entry != null) {
            int value = PetsApp.readInt(obj, i); // 種類 （4）
            i += 4;
            entry.kind = value;
            value = PetsApp.readInt(obj, i); //標籤 （4）
            i += 4;
            entry.id = value;
            value = obj[i++] & 0xFF;
            if (value == 0)
              entry.visible = false;
            else {
              entry.visible = true;
            }
            x = PetsApp.readShort(obj, i);
            entry.posX = x << 12; //左上Ｘ （2）
            i += 2;
            x = PetsApp.readShort(obj, i);
            entry.posY = x << 12; //左上Ｙ （2）
            i += 2;
            x = PetsApp.readShort(obj, i); //角度 （2）:
            x = x << 12;
            // Shifted values of 524288 or more are moved down by 1048576; raw 200 gives 819200,
            // stored as -229376, while raw 100 stays 409600.
            if (x >= 1024*512)
              x = x-(1024*1024);
            entry.setAngle(x);
            i += 2;

            entry.spanX = PetsApp.readShort(obj, i) << 12; //寬 （2）
            i += 2;
            entry.spanY = PetsApp.readShort(obj, i) << 12; //高 （2）
            i += 2;
            // Called only after every common field is set, so it sees the final position, angle
            // and size.
            entry.reset(); // 更新顯示
            int linkId = -1;
            int dir = 0;
            if (type == 2) {
              linkId = PetsApp.readInt(obj, i); // 連結 id （4）
              i += 4;
              dir = obj[i++] & 0xFF; // 方向 （1）
              // The direction is applied only when the link id is non-negative and the entry
              // accepts it.
              if ((linkId > -1) &&
                  (entry.acceptsId(linkId))) {
                ( (Actor) entry).setDirection(dir);
              }
            } else if (type == 3) {
              linkId = PetsApp.readInt(obj, i); // 連結 id （4）
              i += 4;
              if (linkId > -1)
                ( (Waypoint) entry).setLink(linkId);
              i += 4; // 略過 （4）
              dir = obj[i++] & 0xFF; // 起訖索引 （1）
              ((Waypoint)entry).fromIndex = dir >> 4 & 0x0F;
              ((Waypoint)entry).toIndex = dir & 0x0F;
              i += 8; // 略過 （8）
            }

            // acceptChild in this class returns true for every child, so the dispose branch runs
            // only for an override that rejects one.
            boolean wasAccepted = acceptChild(entry);
            if (wasAccepted) {
              addChild(entry);
            } else {
              entry.dispose(); // 不接受就 dispose
            }

          }
        }
      }

    }
    // The return value is 100 whether or not a record was found.
    return 100;
  }

  public void onCreate() {
  }

  public void onStart() {
  }

  public void onStop() {
  }

  public static boolean isDone() {
    return false;
  }

  public void update() {
    PetsApp app = PetsApp.app;
    int events = app.events;
    // Only the first matching group is handled, in the order previous, next, remove, confirm; each
    // call performs one action.
    if ((events & 0x1004) != 0) {    // 上一個項目
      prevItem();
      updateMarkers();
      return;
    }
    if ((events & 0x2100) != 0) {    // 下一個項目
      nextItem();
      updateMarkers();
      return;
    }
    if ((events & 0x60000) != 0) {
      app.removeScene(this); // 移除自己
      return;
    }
    if ((events & 0x90020) != 0) {   // 確認
      // A confirm with nothing selected reports -1, which onResult treats as cancel.
      if (selected != null) {
        // 直接使用 selected 的 id
        onResult(selected.id);
        return;
      }
      // 沒有任何選項時，拋出 id = -1
      onResult(-1);
    }
  }



  public static boolean canDrag() {
    return false;
  }

  public void paint(Graphics g) {
    if (showBackground) {
      // Graphics.setClip takes width and height; clipRect[2] and [3] hold right and bottom edges.
      g.setClip(clipRect[0] >> 12, clipRect[1] >> 12, width >> 12, height >> 12);
      if (background != null) {
        // Anchor 0 places the image's top-left corner at the node's pixel position.
        g.drawImage(background, posX >> 12, posY >> 12, 0);
      }
      else {
        g.setColor(fillColor);
        g.fillRect(clipRect[0] >> 12, clipRect[1] >> 12, width >> 12, height >> 12);
      }
    }


    for (int i = 0; i < children.size(); ++i) {
      GameObject child = (GameObject) children.elementAt(i);
      if (child.visible) {
        // 1.  把 child 的座標轉成相對容器的座標
        int cx1 = (child.left   >> 12) - (posX >> 12);
        int cy1 = (child.top    >> 12) - (posY >> 12);
        int cx2 = (child.right  >> 12) - (posX >> 12);
        int cy2 = (child.bottom >> 12) - (posY >> 12);

        // 2.  裁切前的左上角
        int stripX = cx1, stripY = cy1;

        // 3.  Clip 後的區域
        int interLeft   = Math.max(cx1, clipRect[0] >> 12);
        int interTop    = Math.max(cy1, clipRect[1] >> 12);
        int interRight  = Math.min(cx2, clipRect[2] >> 12);
        int interBottom = Math.min(cy2, clipRect[3] >> 12);

        // Children with no overlapping area are not drawn.
        if (interLeft < interRight && interTop < interBottom) {
          child.paintRegion(
              g,
              interLeft,
              interTop,
              interRight - interLeft,
              interBottom - interTop,
              interLeft - stripX,   // 裁掉的 X 位移
              interTop  - stripY    // 裁掉的 Y 位移
          );
        }
      }
    }
  }

  public void paintOverlay(Graphics g, int alpha) {

  }

  /**
   * Children tick in list order; this method does not re-sort them.
   */
  public final void tick() {
    // 按順序更新所有子項目
    for (int i = 0; i < children.size(); i++) {
      GameObject child = (GameObject) children.elementAt(i);
      child.tick();
    }
  }

  /**
   * layout - 更新容器範圍並重新配置所有子項目
   */
  public void layout(int flag) {
    // bounds is rebuilt before the flag is passed on, so each child's layout runs after the node's
    // extent is current.
    bounds[0] = posX;
    bounds[1] = posY;
    bounds[2] = bounds[0] + width;
    bounds[3] = bounds[1] + height;
    for (int i = 0; i < children.size(); i++) {
      GameObject child = (GameObject) children.elementAt(i);

      child.layout(flag);
    }
  }

  /**
   * A SceneNode draws itself through paint, so this region callback draws nothing.
   */
  public final void paintRegion(Graphics g, int outX, int outY, int outW, int outH,
      int stripOrigX, int stripOrigY) {
  }

  public boolean acceptChild(GameObject child) {
    // A later child of the same kind replaces an earlier one in topNode, bottomNode or targetNode.
    int kind = child.kind;
    if (kind == 0x00000063){
      topNode  = child;
    } else if (kind == 0x00000062){
      bottomNode = child;
    } else if (kind == 0x00000064) {
      this.targetNode = child;
    }
    // Children with id 0 or less are drawn and ticked but can never be selected.
    if (child.id > 0){
      insertSorted(child);
    }
    if (typeId == 26) {
      if (child.kind == 200) {
        // Kinds 200 and 201 must be Waypoints here, or the cast fails.
        this.markerA = (Waypoint) child;
      } else if (child.kind == 201) {
        this.markerB = (Waypoint) child;
      }
      if (targetNode != null) {
        // Set again for each child accepted once targetNode is known.
        targetNode.state = 12;
      }
    }
    return true;
  }

  public final SceneNode switchToLevel(int level) {
    PetsApp app = PetsApp.app;
    // The mode is read before setLevel, so whether refresh runs depends on the mode the app was in
    // before the level changed.
    int mode = app.getMode();
    app.setLevel(level);
    if (mode == 0) app.refresh();
    app.removeScene(this);
    SceneNode next = null;
    return next;
  }

  public void onResult(int templateId) {
    PetsApp app = PetsApp.app;
    // 1. 切換關卡，傳入新的關卡 ID
    SceneNode next = null;
    switch (typeId) {
      case 26: // typeId 26：切換關卡; -1 only cancels, below
        // With typeId 26 a real id switches level. For any typeId, -1 removes the scene below, and
        // other ids do nothing here.
        if (templateId != -1) next = switchToLevel(templateId);
      default:
        break;
    }
    // 2. 取消時移除自己
    if (templateId == -1)app.removeScene(this);
    if (next != null) app.showScene(next);
    return;
  }
  public final void updateMarkers() {
      // 讓 targetNode 跟隨目前選中的項目
      if (selected != null) {
        if (this.targetNode != null) {
          this.targetNode.setPosition(
              selected.posX + this.offsetX, selected.posY + this.offsetY);
        }
      }
    // With no items, prevItem and nextItem leave selected null, and the markers stay as they are.
    if (this.typeId == 26 && selected != null) {
      int aInd = -1, bInd = -1;
      // Ids 1 to 5 each pick a fixed pair of link values; any other id leaves both at -1, which is
      // still passed to setLink.
      switch (selected.id) {
        case 1:
          aInd = 348;
          bInd = 343;
          break;
        case 2:
          aInd = 349;
          bInd = 344;
          break;
        case 3:
          aInd = 350;
          bInd = 345;
          break;
        case 4:
          aInd = 351;
          bInd = 346;
          break;
        case 5:
          aInd = 352;
          bInd = 347;
          break;
      }
      if (this.markerA != null) {
        this.markerA.setLink(aInd);
      }
      if (this.markerB != null) {
        this.markerB.setLink(bInd);
      }
    }
  }

  /**
   * Inserts before the first item with a larger kind, so equal kinds keep arrival order; with
   * kinds 1, 3 and 3, a new kind 2 goes to index 1 and a new kind 3 goes to the end.
   */
  public final void insertSorted(GameObject child) {
    if (items == null) {
      items = new Vector();
    }
    int size = items.size();
    for (int i = 0; i < size; i++) {
      GameObject cur = (GameObject) items.elementAt(i);
      if (cur.kind > child.kind) {
        items.insertElementAt(child, i);
        return;
      }
    }
    // 若沒找到比 child 大的，就 append 到最後
    items.addElement(child);
  }

  // 切換到「下一個」項目
  public GameObject nextItem() {
    if (items == null) return null;
    // A selection that is null or absent from items gives index -1, so the next item is the first;
    // the last item wraps to the first.
    int idx = items.indexOf(selected);
    idx = idx + 1;
    if (idx >= items.size()) {
      idx = 0;
    }
    selected = (GameObject) items.elementAt(idx);
    return selected;
  }

  // 切換到「上一個」項目
  public GameObject prevItem() {
    if (items == null) return null;
    // A null selection gives index -2, which wraps to the last item, as stepping back from index 0
    // does; with three items both land on index 2.
    int idx = items.indexOf(selected);
    idx = idx - 1;
    if (idx < 0) {
      idx = items.size() - 1;
    }
    selected = (GameObject) items.elementAt(idx);
    return selected;
  }
}
