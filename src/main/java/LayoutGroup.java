/*
 * Builds a screen from a binary resource and runs it. loadChildren parses the group header and
 * each child record, creates a widget per type code, offers it to acceptChild and adds it only if
 * accepted. acceptChild records header, footer and cursor by tag and files children with a
 * positive action into focusList in tag order; layout then picks the focus and places the cursor.
 * update turns new key presses into focus moves, closing or handleAction. paint and tick walk the
 * children in vector order, which sortChildren rearranges by level once addChild has marked it
 * stale.
 */
import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Base container. Positions and sizes are scaled by 4096 (value << 12). Children carry a tag,
 * and action is what handleAction is passed; an action above 0 makes a child focusable.
 */
public class LayoutGroup
  extends WidgetBase
{
  /**
   * -1 for groups made without a resource, so loadChildren reads nothing; 79 marks the language
   * list.
   */
  public int resourceId;
  /**
   * Header and footer are the children tagged 99 and 98, kept by acceptChild.
   */
  public WidgetBase header;
  public WidgetBase footer;
  public Vector children;
  /**
   * Child tagged 100; positionCursor moves it onto the focused child.
   */
  public WidgetBase cursor;
  /**
   * Null until the first child with a positive action arrives; kept in ascending tag order, the
   * order that next and previous step through.
   */
  public Vector focusList;
  public WidgetBase focused;
  /**
   * True for resource screens: paint then clips to clipRect and fills it with backColor first.
   */
  public boolean hasClip;
  /**
   * Added to the focused child's position when the cursor is placed.
   */
  public int offsetX = 0;
  public int offsetY = 0;
  public int[] clipRect = new int[4];
  /**
   * posX and posY plus the clip size, refreshed by setBounds and on every tick.
   */
  public int[] bounds = new int[4];
  public int backColor;
  public boolean sortPending;
  public int clipWidth;
  public int clipHeight;
  // printed under the loading bar while this group loads (PetsApp.drawLoading)
  public byte[] message;
  
  public LayoutGroup(int resourceId)
  {
    this.resourceId = resourceId;
    this.hasClip = true;
    initBounds();
  }
  
  public LayoutGroup() {
    this.resourceId = -1;
    this.hasClip = false;
    initBounds();
  }
  
  private final void initBounds() {
    this.children = new Vector();
    // Starts as the whole screen; loadChildren later replaces this with the resource's rectangle.
    setBounds(0, 0, (PetsApp.instance.screenWidth << 12), (PetsApp.instance.screenHeight << 12));
    this.bounds[0] = this.posX;
    this.bounds[1] = this.posY;
    this.bounds[2] = this.bounds[0] + this.clipWidth;
    this.bounds[3] = this.bounds[1] + this.clipHeight;
  }
  
  /**
   * Sorts only when at least two children exist and one was added since the last sort.
   */
  public final void sortChildren() {
    if (this.children.size() > 1) {
      if (this.sortPending) {
        quickSort(0, this.children.size() - 1, this.children);
        this.sortPending = false;
      } 
    }
  }

  
  /**
   * Sorts items from low to high inclusive by ascending level, in place. With levels 3,1,2 the
   * middle pivot 1 is parked at the end, giving 3,2,1. The right scan then drops j to 0, the 3
   * there moves to the end and the pivot to 0, and sorting the right part leaves 1,2,3.
   */
  public final void quickSort(int low, int high, Vector items) {
    int i = low;
    int j = high;
    if (i >= j) {
      return;
    }
    if (i ==  j - 1)
    { if (((WidgetBase)items.elementAt(i)).level > ((WidgetBase)items.elementAt(j)).level) {
        Object tmp = items.elementAt(i);
        items.setElementAt(items.elementAt(j), i);
        items.setElementAt(tmp, j);
      }  
      return; }
    
    // The shift binds after the sum, so this is the middle index.
    Object pivot = items.elementAt(i + j >> 1);
    items.setElementAt(items.elementAt(j), i + j >> 1);
    items.setElementAt(pivot, j);
    
    while (i < j) {

      // The left scan stops on a level above the pivot and the right scan on one below; such a
      // pair is swapped.
      while (((WidgetBase)items.elementAt(i)).level <= ((WidgetBase)pivot).level && i < j)
      {
        i++;
      } 
      
      while (((WidgetBase)pivot).level <= ((WidgetBase)items.elementAt(j)).level && i < j)
      {
        j--;
      } 
      if (i < j) {
        Object tmp = items.elementAt(i);
        items.setElementAt(items.elementAt(j), i);
        items.setElementAt(tmp, j);
      } 
    } 
    
    // Here i equals j: the element at that spot goes to high, the pivot takes its final place, and
    // both sides are then sorted without it.
    items.setElementAt(items.elementAt(j), high);
    items.setElementAt(pivot, j);
    quickSort(low, i - 1, items);
    quickSort(j + 1, high, items);
  }
  
  public final void addChild(WidgetBase widget) {
    this.children.addElement(widget);
    widget.world = this;
    this.sortPending = true;
  }
  
  /**
   * Each child gets onStart, the same call loadChildren makes on a refused widget, before the
   * vector is emptied.
   */
  public final void disposeChildren() {
    for (int i = 0; i < this.children.size(); i++) {
      ((WidgetBase)this.children.elementAt(i)).onStart();
    } 
    this.children.removeAllElements();
  }
  
  /**
   * Takes right and bottom edges, not sizes; clipWidth and clipHeight are derived from them.
   */
  public final void setBounds(int left, int top, int right, int bottom) {
    // bounds starts at posX and posY, not at left and top; e.g. left 0 and right 240 << 12 give
    // clipWidth 240 << 12.
    this.clipRect[0] = left;
    this.clipRect[1] = top;
    this.clipRect[2] = right;
    this.clipRect[3] = bottom;
    this.clipWidth = right - left;
    this.clipHeight = bottom - top;
    this.bounds[0] = this.posX;
    this.bounds[1] = this.posY;
    this.bounds[2] = this.bounds[0] + this.clipWidth;
    this.bounds[3] = this.bounds[1] + this.clipHeight;
  }
  
  public int layout() {
    // The language list (79) starts on the current language and asks for one while none is set.
    for (int i = 0; this.resourceId == 79 && this.focusList != null && i < this.focusList.size(); i++) {
      // Each action on this list is a language number, so the entry matching the current language
      // becomes the focus.
      if (((WidgetBase)this.focusList.elementAt(i)).action == PetsApp.instance.getLanguage()) {
        this.focused = (WidgetBase)this.focusList.elementAt(i);
      }
    }
    if (this.resourceId == 79 && PetsApp.instance.getLanguage() == 0 && this.footer != null) {
      ((Widget)this.footer).setTextId(5);
    }
    // Without a prior focus the lowest-tagged focusable is chosen; an existing focus is kept
    // across layouts, and having no focusables clears it.
    if (this.focusList != null && this.focusList.size() > 0) {
      if (this.focused == null) {
        this.focused = (WidgetBase)this.focusList.elementAt(0);
      }
      positionCursor();
    } else {
      this.focused = null;
    } 
    return 0;
  }
  
  public int dispose() {
    disposeChildren();
    return 0;
  }
  
  /**
   * pass is not read, and 100 is returned in every case, also when no resource is read.
   */
  public int loadChildren(int pass) {
    if (this.resourceId > -1) {

      byte[] data = null;
      if ((data = PetsApp.readResource(this.resourceId)) != null) {
        // header: 4 skipped bytes, child count, 4 skipped bytes, background colour
        int i = 4;
        int count = data[i++] & 0xFF;
        i += 4;
        this.backColor = PetsApp.readIntLE(data, i);
        i += 4;
        int[] rect = new int[4];


        // The group rectangle is x, y, two skipped bytes, width and height; width and height also
        // become this group's size.
        rect[0] = PetsApp.readShort(data, i) << 12;
        i += 2;

        rect[1] = PetsApp.readShort(data, i) << 12;
        i += 2;

        i += 2;

        rect[2] = PetsApp.readShort(data, i) << 12; this.width = rect[2];
        i += 2;
        rect[3] = PetsApp.readShort(data, i) << 12; this.height = rect[3];
        i += 2;
        // Converted to edges for setBounds: e.g. x 10 and width 200 give left 10 and right 210,
        // scaled.
        setBounds(rect[0], rect[1], rect[0] + rect[2], rect[1] + rect[3]);
        for (int n = 0; n < count; n++) {

          // Types 1 and 4 give a plain WidgetBase (4 with style 0), 3 a text Widget and 2 a Badge.
          int type = data[i++] & 0xFF;
          WidgetBase widgetBase;
          switch (type) {
            case 1:
              widgetBase = new WidgetBase();
              break;
            case 3:
              widgetBase = new Widget();
              break;
            case 2:
              widgetBase = new Badge();
              break;
            case 4:
              widgetBase = new WidgetBase();
              widgetBase.style = 0;
              break;
            default:
              widgetBase = null;
              break;
          }

          if (widgetBase != null) {
            // Common record: tag, action, a visible byte, then x, y, level, width and height as
            // scaled shorts.
            int value = PetsApp.readIntLE(data, i);
            i += 4;
            widgetBase.tag = value;
            value = PetsApp.readIntLE(data, i);
            i += 4;
            widgetBase.action = value;
            value = data[i++] & 0xFF;
            if (value == 0) {
              widgetBase.visible = false;
            } else {
              widgetBase.visible = true;
            }  value = PetsApp.readShort(data, i) << 12;
            i += 2; widgetBase.posX = value;
            value = PetsApp.readShort(data, i) << 12;
            i += 2; widgetBase.posY = value;
            value = PetsApp.readShort(data, i) << 12;
            // stored unsigned; values from 128 upwards are negative levels
            if (value >= 524288) {
              // e.g. raw 200 becomes 819200, and 819200 - 1048576 = -229376, which is level -56.
              value -= 1048576;
            }
            
            i += 2;
            widgetBase.setLevel(value);
            value = PetsApp.readShort(data, i) << 12;
            i += 2; widgetBase.width = value;
            value = PetsApp.readShort(data, i) << 12;
            i += 2; widgetBase.height = value;
            widgetBase.updateBounds();
            if (type == 2) {

              // Badge extra: an int checked with accepts and a byte used as the frame. The byte is
              // read even when unused, keeping the offset in step.
              value = PetsApp.readIntLE(data, i);
              i += 4;
              int extra = data[i++] & 0xFF;
              if (value > -1 && widgetBase.accepts(value))
              {


                ((Badge)widgetBase).setFrame(extra);
              }
            } else if (type == 3) {
              // Text extra: a text id (-1 sets none), four skipped bytes, and a byte split into
              // tier (high nibble) and variant (low nibble), e.g. 0x32 gives tier 3, variant 2;
              // then eight skipped bytes.
              value = PetsApp.readIntLE(data, i);
              i += 4;
              if (value > -1) {
                ((Widget)widgetBase).setTextId(value);
              }
              i += 4;
              int extra = data[i++] & 0xFF;
              ((Widget)widgetBase).tier = extra >> 4 & 0xF;
              ((Widget)widgetBase).variant = extra & 0xF;
              i += 8;
            } 

            // Subclasses refuse widgets here; a refused one gets onStart and is not kept.
            if (acceptChild(widgetBase)) {
              addChild(widgetBase); continue;
            } 
            widgetBase.onStart();
          } 
        } 
      } 
    } 


    return 100;
  }

  
  public void onShow() {}

  
  public void onHide() {}

  public void onSuspend() {}

  public void onIdle() {}

  /**
   * After a language change: text children shown by string id fetch their text again.
   */
  public void refresh() {
    for (int i = 0; i < this.children.size(); i++) {
      WidgetBase widget = (WidgetBase)this.children.elementAt(i);
      if (widget instanceof Widget && ((Widget)widget).textId > -1) {
        ((Widget)widget).setTextId(((Widget)widget).textId);
      }
    }
  }

  
  public static boolean onKeyDown() {
    return false;
  }
  
  public void update() {
    PetsApp petsApp = PetsApp.instance;
    int i = petsApp.keysNew;
    // 0x1004 steps back, 0x2100 forward, 0x60000 closes this screen, and 0x90020 runs the focused
    // action (-1 with no focus). Only the first matching mask is handled.
    if ((i & 0x1004) != 0) {
      // The cursor is repositioned after each focus step so it follows the new focus.
      prevItem();
      positionCursor();
    } else if ((i & 0x2100) != 0) {
      nextItem();
      positionCursor();
    } else if ((i & 0x60000) != 0 && this.resourceId == 79 && petsApp.getLanguage() == 0 && this.focused != null) {
      // On first run the language list is not left without a choice: back takes the marked one.
      handleAction(this.focused.action);
    } else if ((i & 0x60000) != 0) {
      petsApp.discardScene(this);
    } else if ((i & 0x90020) != 0) {
      if (this.focused != null) {
        handleAction(this.focused.action);
      } else {
        handleAction(-1);
      } 
    } 
  }
  
  public static boolean onKeyUp() {
    return false;
  }
  
  public void paint(Graphics graphics) {
    if (this.hasClip) {
      graphics.setClip(this.clipRect[0] >> 12, this.clipRect[1] >> 12, this.clipWidth >> 12, this.clipHeight >> 12);
      graphics.setColor(this.backColor);
      graphics.fillRect(this.clipRect[0] >> 12, this.clipRect[1] >> 12, this.clipWidth >> 12, this.clipHeight >> 12);
    } 
    for (int index = 0; index < this.children.size(); index++) {
      WidgetBase widgetBase = (WidgetBase)this.children.elementAt(index);
      if (widgetBase.visible) {
        // Child edges are taken in pixels relative to the group's position, then trimmed to
        // clipRect. E.g. a child from 10 to 50 under a clip starting at 20 is drawn from 20 with
        // source offset 10.
        int left = (widgetBase.left >> 12) - (this.posX >> 12);
        int top = (widgetBase.top >> 12) - (this.posY >> 12);
        int right = (widgetBase.right >> 12) - (this.posX >> 12);
        int bottom = (widgetBase.bottom >> 12) - (this.posY >> 12);
        int startX = left;
        int startY = top;
        if (left < this.clipRect[0] >> 12) {
          left = this.clipRect[0] >> 12;
        }
        if (top < this.clipRect[1] >> 12) {
          top = this.clipRect[1] >> 12;
        }
        if (right > this.clipRect[2] >> 12) {
          right = this.clipRect[2] >> 12;
        }
        if (bottom > this.clipRect[3] >> 12) {
          bottom = this.clipRect[3] >> 12;
        }
        if (left < right && top < bottom) {
          widgetBase.paint(graphics, left, top, right - left, bottom - top, left - startX, top - startY);
        }
      } 
    }  } public void paintOverlay(Graphics graphics, int layer) {} public void tick(int step) {
    // bounds is refreshed each tick so it follows posX and posY before the children tick.
    this.bounds[0] = this.posX;
    this.bounds[1] = this.posY;
    this.bounds[2] = this.bounds[0] + this.clipWidth;
    this.bounds[3] = this.bounds[1] + this.clipHeight;
    for (int i = 0; i < this.children.size(); i++) {
      ((WidgetBase)this.children.elementAt(i)).tick(step);
    } 
  }

  public final void paint(Graphics graphics, int clipX, int clipY, int clipWidth, int clipHeight, int srcX, int srcY) {}

  
  public boolean acceptChild(WidgetBase widget) {
    int i = widget.tag;
    if (i == 99) {
      this.header = widget;
    } else if (i == 98) {
      this.footer = widget;
    } else if (i == 100) {
      this.cursor = widget;
    } 
    if (widget.action > 0) {
      addFocusable(widget);
    }
    return true;
  }
  
  public void handleAction(int action) {

    PetsApp petsApp = PetsApp.instance;
    // -1 closes the screen; the language branch below does not run for it.
    if (action == -1) {
      petsApp.discardScene(this);

    }
    // The language list loads the chosen string set; on first run the startup steps go on.
    if (this.resourceId == 79 && action > 0) {
      int was = petsApp.getLanguage();
      petsApp.setLanguage(action);
      // A first choice, made while the language is 0, resumes the startup chain before the list
      // closes.
      if (was == 0) {
        petsApp.initGame();
      }
      petsApp.discardScene(this);
    }
  }

  
  public final void positionCursor() {
    if (this.focused != null && this.cursor != null) {
      this.cursor.setPosition(this.focused.posX + this.offsetX, this.focused.posY + this.offsetY);
    }
    // The language list's markers 200 and 201 show texts 348..352 and 343..347 for languages 1..5.
    for (int i = 0; this.resourceId == 79 && this.focused != null && i < this.children.size(); i++) {
      WidgetBase marker = (WidgetBase)this.children.elementAt(i);
      // e.g. focused action 2 gives text 349 on marker 200 and 344 on 201.
      if (marker.tag == 200 || marker.tag == 201) {
        ((Widget)marker).setTextId((marker.tag == 200 ? 347 : 342) + this.focused.action);
      }
    }
  }
  
  // keeps the focus list ordered by tag
  public final void addFocusable(WidgetBase widget) {
    // Equal tags keep insertion order, since only a strictly greater tag is passed.
    if (this.focusList == null) {
      this.focusList = new Vector();
    }
    int size = this.focusList.size();
    for (int i = 0; i < size; i++) {
      // e.g. tags 3 and 5 with 4 added give 3, 4, 5; another 5 goes after the first 5.
      if (((WidgetBase)this.focusList.elementAt(i)).tag > widget.tag) {
        this.focusList.insertElementAt(widget, i);
        
        return;
      } 
    } 
    this.focusList.addElement(widget);
  }
  
  public WidgetBase nextItem() {
    if (this.focusList == null) {
      return null;
    }
    // indexOf gives -1 when the focus is null or absent, so stepping forward lands on the first
    // entry; stepping past the last wraps to 0.
    int i = this.focusList.indexOf(this.focused);
    return this.focused = (WidgetBase)this.focusList.elementAt(++i >= this.focusList.size() ? (i = 0) : i);
  }

  
  public WidgetBase prevItem() {
    if (this.focusList == null) {
      return null;
    }
    // Before the first entry it wraps to the last, e.g. with size 3 from index 0 to 2; a missing
    // focus also lands on the last.
    int i = this.focusList.indexOf(this.focused);
    return this.focused = (WidgetBase)this.focusList.elementAt((--i < 0) ? (i = this.focusList.size() - 1) : i);
  }
}
