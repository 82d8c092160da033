/*
 * Defines script events: typed records that are parsed from and written to fixed 12-byte records
 * and are stepped once per frame by update(). update() dispatches on the type to move, animate,
 * group or flag units, open dialog and choice menus, branch the script, or change shared counters.
 * Static state links the events. runNextEvent walks eventList by eventIndex, and tick admits
 * pendingEvents into activeEvents or into the per-actor queues in queuesByActor. processEvents
 * steps the head of each queue, the head of messageEvents and the follower moves held in
 * delayedEvents. update returns 0 to keep stepping, and bit 1 means finished; higher bits ask
 * callers to jump, stop, pause, requeue or leave the scene. linkActors and detachActor keep the
 * parent and children fields consistent for party membership.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public final class ScriptEvent {
   /**
    * Unit list read for type 4 events: resolveActors takes element 0 as the actor, and warp mode 2
    * reads indices 0 to 3, so that mode needs at least four entries.
    */
   public Unit[] members = null;
   /**
    * Selects the field layout used by the constructors, the byte parser and writeTo, and the
    * branch that update() runs.
    */
   public byte type;
   /**
    * Counts update() calls; update increments it before dispatching, so every handler sees 1 on
    * its first call and sets a longer duration there when it needs one.
    */
   public int step = 0;
   /**
    * Once step reaches this, update() returns 1 without doing more work; the default of 1 makes an
    * event run exactly once unless its handler raises it at step 1.
    */
   public int duration = 1;
   /**
    * Serial of the acted-on unit: positive ids resolve through Unit.findById, negative ones
    * through Unit.pending, and 0 leaves no actor; it is also the key the event is queued under.
    */
   public int targetId = 0;
   /**
    * Second unit for the party types 7, 32 and 33 and for type 37; party events are also queued
    * under this id.
    */
   public int secondaryId = 0;
   private Unit mainActor = null;
   private Unit subActor = null;
   /**
    * Text shown through showMessage at the start of the next update() and then cleared, so it
    * appears once.
    */
   public String pendingMessage = "";
   /**
    * subType, flags, mode, offsetX, offsetY, extra, value and value2 are payload slots whose
    * meaning depends on type; for example, in type 25 subType picks the battle action and flags
    * the target slot.
    */
   public byte subType;
   public byte flags;
   public byte mode;
   public short offsetX;
   public short offsetY;
   public short extra;
   public int value;
   public int value2;
   /**
    * Per-event working values reused by type: per-step velocity for movement, the previous random
    * offset for shake, acceleration in stepX and stepY for arcs, and for type 43 the raw creation
    * coordinates.
    */
   private int deltaX = 0;
   private int deltaY = 0;
   private int stepX = 0;
   private int stepY = 0;
   /**
    * Maps an Integer actor id to a Vector of events; processEvents steps only the first event of
    * each Vector, so events for one actor run in order, while different actors advance in
    * parallel.
    */
   public static Hashtable queuesByActor = new Hashtable();
   /**
    * Events waiting for tick to admit them once every queue and activeEvents are empty;
    * runNextEvent also appends here any event whose result has bit 4 set.
    */
   public static Vector pendingEvents = new Vector();
   /**
    * Grows with each exportPending call, which moves pendingEvents here and encodes the whole
    * list.
    */
   public static Vector savedEvents = new Vector();
   /**
    * Notice and chat events; processEvents steps only the first one per call, so entries play one
    * after another.
    */
   public static Vector messageEvents = new Vector();
   /**
    * Every event here is stepped on each tick by removeFinishedEvents and dropped once it returns
    * 1.
    */
   public static Vector activeEvents = new Vector();
   /**
    * Text by Integer id, filled by loadTexts and read by showDialog and showChoice through
    * offsetY.
    */
   public static Hashtable textTable = new Hashtable();
   /**
    * Script being run by runNextEvent; eventIndex is the position of the next event, and any value
    * outside the array ends the script.
    */
   public static ScriptEvent[] eventList = null;
   public static int eventIndex = -1;
   public static int sceneMapId = -1;
   /**
    * Bag slot and money counters that canAdjustValue tests and changes; checkCapacity restores
    * both when a check fails.
    */
   public static byte slotsUsed = -1;
   public static int moneyLeft = 0;
   /**
    * Six-byte records from encodeRecord, one per answered choice.
    */
   public static Vector answerRecords = new Vector();
   /**
    * Script variables, indexed by subType, flags or offsetX; every access checks the index against
    * the length, and out-of-range indices are ignored.
    */
   public static int[] variables = new int[16];
   /**
    * Events that have completed and whose parameters callers read later: types 4, 15 and 28, and
    * successful type 16 checks.
    */
   public static Vector completedEvents = new Vector();
   /**
    * Set by party and status operations when they fail; linkActors sets it only when the player is
    * one of the two units, except for null arguments.
    */
   public static int errorCode = 0;
   public static Vector chatLines = new Vector();
   /**
    * Signal for callers: recordGameResult sets 2 and handleSelfTarget sets 1.
    */
   public static byte pendingAction = -1;
   /**
    * Pixels a walk moves per step; walkStep uses 24 / moveSpeed steps per tile, so 6 gives 4 steps
    * of 6 pixels.
    */
   public static byte moveSpeed = 6;
   /**
    * Index into Unit.slots of the unit being hit, found at attack step 3 and used through step 12;
    * targetNudge is the pixel jiggle for that unit, 3 or -3 depending on which way it faces.
    */
   private static int targetSlot = -1;
   private static int targetNudge = 0;
   /**
    * Follower walk events keyed by the serial of the unit whose walk produced them; processEvents
    * releases one when the party leader's queue starts a walk, and warps and party changes drop
    * them.
    */
   static Hashtable delayedEvents = new Hashtable();

   /**
    * Stores one integer argument in the field the type uses: subType, secondaryId, or for type 39
    * split into two bytes, so 0x0102 gives subType 1 and flags 2; other types keep only type and
    * targetId.
    */
   public ScriptEvent(byte type, int targetId, int argument) {
      this.type = type;
      this.targetId = targetId;
      switch(this.type) {
      case 2:
      case 3:
      case 10:
         this.subType = (byte)argument;
         return;
      case 5:
      case 6:
         this.subType = (byte)argument;
         return;
      case 7:
      case 8:
      case 32:
      case 33:
         this.secondaryId = argument;
         return;
      case 19:
      case 44:
         this.subType = (byte)argument;
         return;
      case 37:
         this.secondaryId = argument;
         return;
      case 39:
         this.subType = (byte)(argument >> 8);
         this.flags = (byte)(argument & 255);
         break;
      default:
         break;
      }
   }

   /**
    * Stores three values for the types that need them; casts to byte keep only the low 8 bits, so
    * a first of 300 becomes subType 44.
    */
   public ScriptEvent(byte type, int targetId, short first, short second, int third) {
      this.type = type;
      this.targetId = targetId;
      switch(this.type) {
      case 4:
      case 8:
      case 25:
         this.subType = (byte)first;
         this.flags = (byte)second;
         this.offsetX = (short)third;
         return;
      case 11:
         this.subType = (byte)first;
         this.flags = (byte)second;
         this.value = third;
         return;
      case 15:
         this.subType = (byte)first;
         this.offsetX = second;
         this.value = third;
         return;
      case 26:
         this.subType = (byte)first;
         this.value = third;
         return;
      case 30:
         this.offsetX = first;
         this.offsetY = second;
         this.extra = (short)third;
         return;
      case 38:
         this.subType = (byte)first;
         this.offsetX = second;
         this.value = third;
         break;
      default:
         break;
      }
   }

   /**
    * Builds a movement event for types 40, 41, 42 and 45; for other types the extra arguments are
    * ignored and duration stays 1.
    */
   public ScriptEvent(byte type, int targetId, byte duration, short offsetX, short offsetY, byte flags) {
      this.type = type;
      this.targetId = targetId;
      switch(type) {
      case 40:
      case 41:
      case 42:
      case 45:
         this.duration = duration;
         this.offsetX = offsetX;
         this.offsetY = offsetY;
         this.flags = flags;
         break;
      default:
         break;
      }
   }

   /**
    * Parses a record written by writeTo or packed into a 12-byte record: one type byte, then
    * fields in a per-type order; a read past the end throws, is caught, and leaves the remaining
    * fields at their defaults.
    */
   public ScriptEvent(byte[] data) {
      // Null or empty input leaves type 0, which update() treats as a one-step event that does
      // nothing.
      if(data != null && data.length >= 1) {
         ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
         DataInputStream input = new DataInputStream(byteStream);

         try {
            this.type = input.readByte();
            switch(this.type) {
            case 2:
            case 3:
            case 5:
            case 6:
            case 19:
               this.targetId = input.readInt();
               this.subType = input.readByte();
               this.flags = input.readByte();
               this.mode = input.readByte();
               break;
            case 4:
               this.targetId = input.readInt();
               this.offsetX = input.readShort();
               // The short is folded into 0 to 255 when negative, so -6 becomes 250; writeTo
               // applies the same fold before writing.
               if(this.offsetX < 0) {
                  this.offsetX += 256;
               }

               this.subType = input.readByte();
               this.flags = input.readByte();
               this.mode = input.readByte();
               break;
            case 7:
            case 32:
            case 33:
               this.targetId = input.readInt();
               this.secondaryId = input.readInt();
               this.subType = input.readByte();
               break;
            case 8:
               this.targetId = input.readInt();
               this.offsetX = input.readShort();
               if(this.offsetX < 0) {
                  this.offsetX += 256;
               }

               this.subType = input.readByte();
               this.flags = input.readByte();
               break;
            case 11:
               this.targetId = input.readInt();
               this.flags = input.readByte();
               this.value = input.readInt();
               this.subType = input.readByte();
               break;
            case 12:
               // These types carry no id in the record and are bound to the local
               // GameState.saveKey.
               this.targetId = GameState.saveKey;
               this.subType = input.readByte();
               this.offsetX = input.readShort();
               this.offsetY = input.readShort();
               this.extra = input.readShort();
               // The trailing short is read only to consume it.
               input.readShort();
               break;
            case 13:
               this.targetId = input.readInt();
               this.subType = input.readByte();
               this.offsetX = input.readShort();
               this.offsetY = input.readShort();
               // The byte between offsetY and flags is read and discarded.
               input.readByte();
               this.flags = input.readByte();
               break;
            case 15:
               this.targetId = input.readInt();
               this.subType = input.readByte();
               this.offsetX = input.readShort();
               this.value = input.readInt();
               break;
            case 16:
               this.targetId = GameState.saveKey;
               this.subType = input.readByte();
               this.value = input.readInt();
               this.flags = input.readByte();
               this.value2 = input.readInt();
               this.mode = input.readByte();
               break;
            case 21:
               this.targetId = GameState.saveKey;
               this.subType = input.readByte();
               this.value = input.readInt();
               this.value2 = input.readInt();
               break;
            case 22:
               this.targetId = GameState.saveKey;
               this.subType = input.readByte();
               this.offsetX = input.readShort();
               this.flags = input.readByte();
               this.value = input.readInt();
               this.mode = input.readByte();
               break;
            case 25:
               this.subType = input.readByte();
               this.flags = input.readByte();
               this.targetId = input.readInt();
               this.offsetX = input.readShort();
               break;
            case 26:
               this.targetId = input.readInt();
               this.subType = input.readByte();
               this.value = input.readInt();
               break;
            case 28:
               this.targetId = input.readInt();
               this.subType = input.readByte();
               this.value = input.readInt();
               this.flags = input.readByte();
               break;
            case 34:
            case 35:
               this.targetId = GameState.saveKey;
               break;
            case 36:
               this.targetId = GameState.saveKey;
               this.subType = input.readByte();
               this.flags = input.readByte();
               break;
            case 37:
               this.targetId = input.readInt();
               this.secondaryId = input.readInt();
               break;
            case 38:
               this.targetId = input.readInt();
               this.subType = input.readByte();
               this.offsetX = input.readShort();
               this.value = input.readInt();
               break;
            case 39:
               this.targetId = input.readInt();
               this.subType = input.readByte();
               this.flags = input.readByte();
               break;
            case 40:
            case 41:
            case 42:
            case 45:
               // Types 40 to 46 store the id in one signed byte, so only ids from -128 to 127
               // survive a round trip.
               this.targetId = input.readByte();
               this.subType = input.readByte();
               this.duration = input.readByte();
               this.offsetX = input.readShort();
               this.offsetY = input.readShort();
               this.mode = input.readByte();
               break;
            case 43:
               this.targetId = input.readByte();
               this.subType = input.readByte();
               this.flags = input.readByte();
               // Creation parameters go into the working fields, which createUnit turns into the
               // new unit's position, grid and flags.
               this.deltaX = input.readByte();
               this.deltaY = input.readByte();
               this.stepX = input.readByte();
               this.stepY = input.readByte();
               this.value = input.readInt();
               this.duration = 1;
               break;
            case 44:
               this.targetId = input.readByte();
               this.subType = input.readByte();
               break;
            case 46:
               this.targetId = input.readByte();
               this.subType = input.readByte();
               this.duration = input.readByte();
               this.value = input.readInt();
               this.value2 = input.readInt();
               break;
            default:
               break;
            }
         } catch (Exception e) {
         }

         // Both streams are closed after success and after a caught failure alike, since the catch
         // block does nothing.
         GameState.closeInputStream(input);
         GameState.closeInputStream(byteStream);
      }
   }

   /**
    * Fills mainActor and subActor from the ids once and keeps them, so calling this on every
    * update() is cheap; type 43 is skipped because createUnit builds its own actor.
    */
   public final void resolveActors() {
      if(this.type != 43) {
         if(this.targetId > 0 && this.mainActor == null) {
            // A type 4 event with a members array uses its first member directly and does not look
            // up any other actor.
            if(this.type == 4 && this.members != null) {
               this.mainActor = this.members[0];
               return;
            }

            this.mainActor = Unit.findById(this.targetId);
            // On failure mainActor stays null, and update() then ends the event at once.
            if(this.mainActor == null) {
               GameState.systemMessage = new StringBuffer().append("BUG resolveModel: ").append(this.targetId).toString();
            }
         }

         // Negative ids belong to local units numbered by --Unit.lastLocalSerial and exist only in
         // Unit.pending. A match that has children wins at once; otherwise the last match is kept.
         if(this.targetId < 0 && this.mainActor == null) {
            Enumeration units = Unit.pending.elements();

            while(units.hasMoreElements()) {
               Unit unit;
               if((unit = (Unit)units.nextElement()).children != null && unit.serial == this.targetId) {
                  this.mainActor = unit;
                  return;
               }

               if(unit.serial == this.targetId) {
                  this.mainActor = unit;
               }
            }

            if(this.mainActor == null) {
               GameState.systemMessage = new StringBuffer().append("BUG resolveModel p: ").append(this.targetId).toString();
            }
         }

         // Only positive secondary ids are looked up; party events never refer to local units.
         if(this.secondaryId > 0 && this.subActor == null) {
            this.subActor = Unit.findById(this.secondaryId);
            if(this.subActor == null) {
               GameState.systemMessage = new StringBuffer().append("BUG resolveModel: ").append(this.secondaryId).toString();
            }
         }

      }
   }

   /**
    * Moves the actor one speed step in direction subType: 0 lowers pixelY, 1 raises pixelX, 2
    * raises pixelY and 3 lowers pixelX. The grid cell changes only on the last step, so it lags
    * behind the pixels while the walk runs.
    */
   private byte walkStep() {
      if(this.step == 1) {
         this.duration = 24 / moveSpeed;
      }

      this.mainActor.facingDir = this.subType;
      switch(this.subType) {
      case 0:
         this.mainActor.pixelY -= moveSpeed;
         break;
      case 1:
         this.mainActor.pixelX += moveSpeed;
         break;
      case 2:
         this.mainActor.pixelY += moveSpeed;
         break;
      case 3:
         this.mainActor.pixelX -= moveSpeed;
      }

      if((this.step & 1) == 0) {
         // 1 & (1 - frame) swaps frames 0 and 1, and turns frame 2 into 1.
         this.mainActor.spriteFrame = (byte)(1 & 1 - this.mainActor.spriteFrame);
      }

      // With moveSpeed 6, duration is 4: steps 1 to 3 return 0 and step 4 updates the grid and
      // returns 1.
      if(this.step < this.duration) {
         return 0;
      } else {
         switch(this.subType) {
         case 0:
            --this.mainActor.gridY;
            break;
         case 1:
            ++this.mainActor.gridX;
            break;
         case 2:
            ++this.mainActor.gridY;
            break;
         case 3:
            --this.mainActor.gridX;
         }

         this.mainActor.dirty = true;
         return 1;
      }
   }

   /**
    * Faces the actor toward subType and swaps the walk frame, finishing in one step.
    */
   private byte turnInPlace() {
      if(this.step == 1) {
         this.duration = 1;
      }

      this.mainActor.facingDir = this.subType;
      this.mainActor.spriteFrame = (byte)(1 & 1 - this.mainActor.spriteFrame);
      return (byte)(this.step < this.duration?0:1);
   }

   public final byte setEmote() {
      this.mainActor.emote = this.subType;
      return 1;
   }

   /**
    * Checks whether the actor is the player or the player's leader: if so, it records value as the
    * encounter and returns 5, which is finished (1) plus bit 4, so runNextEvent also puts the
    * event in pendingEvents. Any other unit without a parent gets flag bit 1, which update() keeps
    * only for type 11.
    */
   public final byte triggerEncounter() {
      if(this.mainActor != Unit.player.parent && this.mainActor != Unit.player) {
         if(this.mainActor.hasParent()) {
            return 1;
         }

         this.mainActor.flags |= 1;
         return 1;
      } else {
         GameState.encounterId = this.value;
         return 5;
      }
   }

   /**
    * Only subType 1 does anything: it sets flag 64 and turns the actor to direction 2; the case
    * falls through to the shared return.
    */
   private byte applyStatusOn() {
      if(this.mainActor == null) {
         return 1;
      } else {
         switch(this.subType) {
         case 1:
            this.mainActor.flags |= 64;
            this.mainActor.facingDir = 2;
         default:
            return 1;
         }
      }
   }

   /**
    * Undoes subType 1 of applyStatusOn by clearing flag 64 (-65 is ~64); units other than the
    * player also lose their description.
    */
   private byte applyStatusOff() {
      if(this.mainActor == null) {
         errorCode = 1;
         return 1;
      } else {
         if(this.subType == 1) {
            this.mainActor.flags &= -65;
            if(this.mainActor != Unit.player) {
               this.mainActor.description = "";
            }
         }

         return 1;
      }
   }

   /**
    * offsetX selects the operation: 0 sets the bits of value, 1 clears them, and any other value
    * changes nothing.
    */
   private byte changeFlags() {
      if(this.mainActor == null) {
         return 1;
      } else {
         if(this.offsetX == 0) {
            this.mainActor.flags |= this.value;
         } else if(this.offsetX == 1) {
            this.mainActor.flags &= ~this.value;
         }

         return 1;
      }
   }

   /**
    * Sets flag 128 on any unit except the player, matched by serial.
    */
   private byte setPartyFlag() {
      if(this.mainActor == null) {
         return 1;
      } else if(this.mainActor.serial == Unit.player.serial) {
         return 1;
      } else {
         this.mainActor.flags |= 128;
         return 1;
      }
   }

   /**
    * Clears flag 128 (-129 is ~128) and turns the unit to direction 2; the player is left as it
    * is.
    */
   private byte clearPartyFlag() {
      if(this.mainActor == null) {
         return 1;
      } else if(this.mainActor.serial == Unit.player.serial) {
         return 1;
      } else {
         this.mainActor.flags &= -129;
         this.mainActor.facingDir = 2;
         return 1;
      }
   }

   /**
    * value is the serial of the player who gave up; comparing it with the local player's serial
    * chooses which of the two texts goes into the chat line.
    */
   private byte announceGiveUp() {
      String text = new StringBuffer().append(this.value == Unit.player.serial?"你":"对方").append("已经放弃").toString();
      GameCanvas.appendChat(new StringBuffer().append("[提示]").append(text).toString());
      return 1;
   }

   /**
    * Stores the winner and outcome 12 in GameState and sets pendingAction 2 for callers to act on.
    */
   private byte recordGameResult() {
      pendingAction = 2;
      GameState.outcome = 12;
      GameState.winnerId = this.value;
      return 1;
   }

   /**
    * Sets the flag at step 1 and then holds for 20 steps before finishing.
    */
   private byte markEndedByFleeing() {
      if(this.step == 1) {
         this.duration = 20;
         GameState.endedByFleeing = true;
      }

      return (byte)(this.step < this.duration?0:1);
   }

   /**
    * hp works as a lifetime that drops by one per step: a bubble created with hp 100 lives 101
    * steps, and the unit is added to the pending list on the first step.
    */
   public final byte tickBubble() {
      this.mainActor.hp--;
      if(this.step == 1) {
         Unit.pending.addElement(this.mainActor);
      }

      // If the queue keyed by value holds another bubble behind this one, the lifetime is capped
      // at 25, so a waiting bubble soon replaces the current one.
      if(queuesByActor.get(new Integer(this.value)) != null && ((Vector)queuesByActor.get(new Integer(this.value))).size() > 1) {
         this.mainActor.hp = this.mainActor.hp > 25?25:this.mainActor.hp;
      }

      if(this.mainActor.hp < 0) {
         // Once the lifetime is used up, every pending unit with this serial is removed and the
         // event finishes.
         this.removeUnits();
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Makes mainActor a member of subActor's party, with subActor as leader; linkActors reports
    * failures through its return value and errorCode.
    */
   public final byte joinParty() {
      if(this.subActor == null) {
         errorCode = 1;
         return 1;
      } else {
         linkActors(this.subActor, this.mainActor);
         return 1;
      }
   }

   /**
    * Removes subActor only when it is a direct child of mainActor; otherwise it sets errorCode 1
    * and finishes.
    */
   public final byte kickFromParty() {
      if(this.subActor == null) {
         errorCode = 1;
         return 1;
      } else if(this.mainActor.children != null && this.mainActor.children.contains(this.subActor)) {
         detachActor(this.subActor);
         return 1;
      } else {
         errorCode = 1;
         return 1;
      }
   }

   /**
    * Makes subActor a member of mainActor's party, with mainActor as leader, the reverse of
    * joinParty.
    */
   public final byte inviteToParty() {
      if(this.subActor == null) {
         errorCode = 1;
         return 1;
      } else {
         linkActors(this.mainActor, this.subActor);
         return 1;
      }
   }

   /**
    * mode chooses the warp: 0 moves a unit, and a leader's followers with it, to tile (subType,
    * flags); 1 removes them from the map; 2 merges and places the members. Pixel positions are the
    * tile times 24, so tile (3, 5) gives (72, 120).
    */
   private byte applyWarp() {
      switch(this.mode) {
      case 0:
         if(this.mainActor.parent == this.mainActor && this.mainActor.children != null) {
            Enumeration children = this.mainActor.children.elements();

            while(children.hasMoreElements()) {
               Unit child;
               (child = (Unit)children.nextElement()).gridX = this.subType;
               child.gridY = this.flags;
               child.pixelX = child.gridX * 24;
               child.pixelY = child.gridY * 24;
               // Queued follower walks are dropped so followers do not step away from the new
               // spot.
               delayedEvents.remove(new Integer(child.serial));
            }
         }

         this.mainActor.gridX = this.subType;
         this.mainActor.gridY = this.flags;
         this.mainActor.pixelX = this.mainActor.gridX * 24;
         this.mainActor.pixelY = this.mainActor.gridY * 24;
         delayedEvents.remove(new Integer(this.mainActor.serial));
         break;
      case 1:
         if(this.mainActor.parent == this.mainActor && this.mainActor.children != null) {
            Enumeration children = this.mainActor.children.elements();

            while(children.hasMoreElements()) {
               Unit child;
               Unit.removeEntry(child = (Unit)children.nextElement());
               delayedEvents.remove(new Integer(child.serial));
            }
         }

         // A follower is taken out of its party before removal, so the leader's children list does
         // not keep a unit that is gone.
         if(this.mainActor.hasParent()) {
            detachActor(this.mainActor);
         }

         Unit.removeEntry(this.mainActor);
         delayedEvents.remove(new Integer(this.mainActor.serial));
         // Returns 2 when the player's own party leaves, and processEvents then stops at once and
         // passes that code up.
         if(this.mainActor == Unit.player.parent) {
            return 2;
         }
         break;
      case 2:
         // Indices 0 to 3 are read without a length check, and empty entries are skipped.
         for(int index = 0; index < 4; ++index) {
            if(this.members[index] != null) {
               Unit.mergeInto(this.members[index]);
               Unit member;
               (member = Unit.findById(this.members[index].serial)).gridX = this.subType;
               member.gridY = this.flags;
               member.pixelX = member.gridX * 24;
               member.pixelY = member.gridY * 24;
            }
         }

         // Rebuilds the unit links after the merge.
         Unit.linkTree(true);
      }

      return 1;
   }

   /**
    * Removes every pending unit whose serial equals targetId; the matches are collected first so
    * Unit.pending is not changed while it is being enumerated.
    */
   public final byte removeUnits() {
      Vector matches = new Vector();
      Enumeration units = Unit.pending.elements();

      Unit unit;
      while(units.hasMoreElements()) {
         if((unit = (Unit)units.nextElement()).serial == this.targetId) {
            matches.addElement(unit);
         }
      }

      units = matches.elements();

      while(units.hasMoreElements()) {
         unit = (Unit)units.nextElement();
         Unit.pending.removeElement(unit);
      }

      return 1;
   }

   /**
    * Builds a unit from a parsed type 43 record: the bytes in deltaX and deltaY become pixel
    * positions scaled by 64, so 2 becomes 128, and stepX and stepY become the grid cell. If a
    * pending unit already has this serial, the new unit is also added to its children.
    */
   public final byte createUnit() {
      this.mainActor = new Unit();
      this.mainActor.serial = this.targetId;
      this.mainActor.tier = this.flags;
      this.mainActor.pixelX = this.deltaX << 6;
      this.mainActor.pixelY = this.deltaY << 6;
      this.mainActor.gridX = (byte)this.stepX;
      this.mainActor.gridY = (byte)this.stepY;
      this.mainActor.flags = this.value;
      this.mainActor.hp = 0;
      this.mainActor.maxHp = 360;
      Unit owner;
      if((owner = Unit.findPending(this.targetId)) != null) {
         if(owner.children == null) {
            owner.children = new Vector();
         }

         owner.children.addElement(this.mainActor);
      }

      Unit.pending.addElement(this.mainActor);
      return 1;
   }

   /**
    * Moves the unit by offset/duration grid cells per step; integer division drops the remainder,
    * so offset 10 over 4 steps moves 2 per step, 8 in total. flags bit 1 adds the unit to the
    * pending list at the start, and bit 2 removes it at the end.
    */
   public final byte moveGrid(Unit unit) {
      if(this.step == 1) {
         this.deltaX = this.offsetX / this.duration;
         this.deltaY = this.offsetY / this.duration;
         if((this.flags & 1) != 0) {
            Unit.pending.addElement(unit);
         }
      }

      unit.gridX += this.deltaX;
      unit.gridY += this.deltaY;
      if(this.step == this.duration) {
         if((this.flags & 2) != 0) {
            Unit.pending.removeElement(unit);
         }

         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Same as moveGrid, but with pixel offsets scaled by 64 before dividing: offset 136 over 20
    * steps gives 8704 / 20 = 435 per step, 8700 in total. A zero offset makes a plain timed hold.
    */
   public final byte movePixels(Unit unit) {
      if(this.step == 1) {
         this.deltaX = (this.offsetX << 6) / this.duration;
         this.deltaY = (this.offsetY << 6) / this.duration;
         if((this.flags & 1) != 0) {
            Unit.pending.addElement(unit);
         }
      }

      unit.pixelX += this.deltaX;
      unit.pixelY += this.deltaY;
      if(this.step == this.duration) {
         if((this.flags & 2) != 0) {
            Unit.pending.removeElement(unit);
         }

         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Covers the given distance with constant acceleration: after n steps the position is v*n +
    * a*n*(n-1)/2, which gives a = 2*(d - v*n) / (n*(n-1)). With v 2, d 20 and 5 steps, a is 64,
    * one pixel per step per step, and the steps move 2, 3, 4, 5 and 6 pixels.
    */
   public final byte moveArc(Unit unit) {
      if(this.step == 1) {
         // high byte: start speed, low byte: total distance; the rest becomes constant acceleration
         this.deltaX = (byte)(this.offsetX >> 8);
         this.deltaY = (byte)(this.offsetY >> 8);
         // The distance is a signed byte, so only -128 to 127 pixels are possible.
         byte distanceX = (byte)(this.offsetX & 255);
         byte distanceY = (byte)(this.offsetY & 255);
         if(this.duration > 1) {
            this.stepX = 2 * (distanceX - this.deltaX * this.duration) << 6;
            this.stepX /= this.duration;
            this.stepX /= this.duration - 1;
            this.stepY = 2 * (distanceY - this.deltaY * this.duration) << 6;
            this.stepY /= this.duration;
            this.stepY /= this.duration - 1;
         } else {
            this.stepX = 0;
            this.stepY = 0;
         }
         // The start speed is scaled by 64 to match pixel units; update() adds stepX and stepY
         // after each step, so all units in a party share one speed.
         this.deltaX <<= 6;
         this.deltaY <<= 6;
         if((this.flags & 1) != 0) {
            Unit.pending.addElement(unit);
         }
      }

      unit.pixelX += this.deltaX;
      unit.pixelY += this.deltaY;
      if(this.step == this.duration) {
         if((this.flags & 2) != 0) {
            Unit.pending.removeElement(unit);
         }

         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Each step undoes the previous random offset and applies a new one of up to offsetX and
    * offsetY pixels, scaled by 64; the last step also undoes the final offset, so the unit ends
    * where it started.
    */
   public final byte shake(Unit unit) {
      if(this.step == 1) {
         this.deltaX = 0;
         this.deltaY = 0;
         if((this.flags & 1) != 0) {
            Unit.pending.addElement(unit);
         }
      }

      unit.pixelX -= this.deltaX;
      unit.pixelY -= this.deltaY;
      this.deltaX = GameState.randomSigned(this.offsetX) << 6;
      this.deltaY = GameState.randomSigned(this.offsetY) << 6;
      unit.pixelX += this.deltaX;
      unit.pixelY += this.deltaY;
      if(this.step == this.duration) {
         if((this.flags & 2) != 0) {
            Unit.pending.removeElement(unit);
         }

         unit.pixelX -= this.deltaX;
         unit.pixelY -= this.deltaY;
         return 1;
      } else {
         return 0;
      }
   }

   /**
    * Unpacks value and value2 as three 8-bit channels and moves each channel from value toward
    * value2 by GameState.randomBelow of the gap, then stores the packed result in the unit's
    * flags; it finishes when step reaches duration.
    */
   public final byte fadeColor(Unit unit) {
      int red = this.value >> 16 & 255;
      int green = this.value >> 8 & 255;
      int blue = this.value & 255;
      int targetRed = this.value2 >> 16 & 255;
      int targetGreen = this.value2 >> 8 & 255;
      int targetBlue = this.value2 & 255;
      red += GameState.randomBelow(targetRed - red);
      green += GameState.randomBelow(targetGreen - green);
      blue += GameState.randomBelow(targetBlue - blue);
      unit.flags = red << 16 | green << 8 | blue;
      return (byte)(this.step == this.duration?1:0);
   }

   public final byte battleAction() {
      // Flag 16 is cleared for every action except subType 3, which sets it.
      if(this.subType != 3) {
         this.mainActor.flags &= -17;
      }

      switch(this.subType) {
      case 1:
         this.attack();
         break;
      case 2:
         this.hitFlash();
         break;
      case 3:
         this.mainActor.flags |= 16;
         break;
      // XOR with 1 swaps the unit between paired slots, so slot 4 becomes 5 and 5 becomes 4; the
      // table is updated on both sides before the unit is placed.
      case 5:
         Unit.slots[this.mainActor.slotIndex] = null;
         this.mainActor.slotIndex ^= 1;
         Unit.slots[this.mainActor.slotIndex] = this.mainActor;
         GameState.placeInSlot(this.mainActor);
         return 1;
      case 6:
         this.flee();
         break;
      case 7:
         // An item is spent only once, at step 1, and only for the local player's own action; when
         // its amount reaches 0, the item is removed from bagItems.
         if(this.targetId == GameState.saveKey && this.step == 1) {
            Item2 item;
            if((item = Item2.findFirstByItemId(this.offsetX)) != null && item.amount > 0) {
               --item.amount;
            }

            if(item != null && item.amount <= 0) {
               Item2.bagItems.remove(new Integer(item.slotKey));
            }
         }

         this.hitFlash();
         break;
      default:
         break;
      }

      // attack, hitFlash and flee set duration at step 1, and the other actions keep duration 1,
      // so they finish at once.
      return (byte)(this.step < this.duration?0:1);
   }

   /**
    * Dispatches on subType to a one-shot command; unknown subTypes just hold until step reaches
    * duration.
    */
   final byte runCommand() {
      switch(this.subType) {
      case 9:
         return this.announceGiveUp();
      case 10:
         return this.markEndedByFleeing();
      case 12:
         return this.recordGameResult();
      case 14:
         return this.setPartyFlag();
      case 15:
         return this.clearPartyFlag();
      case 16:
         return this.changeFlags();
      default:
         return (byte)(this.step < this.duration?0:1);
      }
   }

   /**
    * offsetX 1 means a successful escape: 16 steps with a hop at steps 4 and 5, then an 8-pixel
    * slide per step, left for slots below 6 and right otherwise, and the slot is freed at step 16.
    * A failed escape animates in place and is put back in its slot at the end.
    */
   private void flee() {
      if(this.offsetX == 1) {
         switch(this.step) {
         case 1:
            this.duration = 16;
            showMessage(new StringBuffer().append(this.mainActor.name).append("逃跑了!").toString());
            break;
         case 4:
            this.mainActor.pixelY -= 8;
            break;
         case 5:
            this.mainActor.pixelY += 8;
            break;
         default:
            if(this.step > 5) {
               this.mainActor.pixelX += this.mainActor.slotIndex < 6?-8:8;
            }

            this.mainActor.spriteFrame = (byte)(this.step & 1);
            if(this.step == this.duration) {
               Unit.slots[this.mainActor.slotIndex] = null;
            }
            break;
         }

         return;
      }

      switch(this.step) {
      case 1:
         this.duration = 16;
         showMessage(new StringBuffer().append(this.mainActor.name).append("逃跑不成...").toString());
         return;
      default:
         this.mainActor.spriteFrame = (byte)(this.step & 1);
         if(this.step == this.duration) {
            GameState.placeInSlot(this.mainActor);
         }
      }
   }

   public final void hitFlash() {
      // The flash lasts 6 steps: spriteFrame is 2 from step 1 and back to 0 at step 6.
      switch(this.step) {
      case 1:
         this.duration = 6;
         this.mainActor.spriteFrame = 2;
         return;
      case 6:
         this.mainActor.spriteFrame = 0;
         break;
      default:
         break;
      }
   }

   /**
    * Runs a 12-step attack: lunge at steps 1 and 2, launch a projectile at step 3, recoil at steps
    * 6 and 7, impact at step 9, and a target jiggle at steps 10 to 12. The walk frame swaps each
    * step unless bit 2 of spriteFrame holds the attack pose.
    */
   public final void attack() {
      if((this.mainActor.spriteFrame & 2) == 0) {
         this.mainActor.spriteFrame = (byte)(1 - this.mainActor.spriteFrame);
      }

      switch(this.step) {
      case 1:
         this.duration = 12;
         // The lunge follows the facing: direction 3 moves 8 pixels left and any other direction
         // moves 8 pixels right, and steps 6 and 7 undo it.
         this.deltaX = this.mainActor.facingDir == 3?-8:8;
         this.deltaY = 0;
         this.mainActor.pixelX += this.deltaX;
         return;
      case 2:
         this.mainActor.pixelX += this.deltaX;
         return;
      case 3:
         this.mainActor.spriteFrame = 2;
         Unit projectile;
         (projectile = new Unit()).tier = -16;
         projectile.serial = --Unit.lastLocalSerial;
         projectile.gridX = 0;
         short distanceX = 0;
         short distanceY = 0;
         // The flight distance is the grid gap between the attacker's slot and the target slot, 24
         // pixels per cell; an invalid target slot leaves a zero distance, so the projectile stays
         // where it was spawned.
         if(this.flags >= 0 && this.flags < 12) {
            distanceX = (short)(GameState.slotCols[this.flags] * 24 - GameState.slotCols[this.mainActor.slotIndex] * 24);
            distanceY = (short)(GameState.slotRows[this.flags] * 24 - GameState.slotRows[this.mainActor.slotIndex] * 24);
         }

         projectile.pixelX = GameState.slotCols[this.mainActor.slotIndex] * 24;
         projectile.pixelY = GameState.slotRows[this.mainActor.slotIndex] * 24;
         // The small offset is applied in pixels before the shift converts the position to the
         // scaled units that movement events use.
         projectile.pixelX += 5;
         projectile.pixelY += 9;
         projectile.pixelX <<= 6;
         projectile.pixelY <<= 6;
         ScriptEvent flight;
         (flight = new ScriptEvent((byte)40, projectile.serial, (byte)4, distanceX, distanceY, (byte)3)).mainActor = projectile;
         activeEvents.addElement(flight);
         targetSlot = -1;

         // targetSlot and targetNudge are static, shared by every attack in progress.
         for(int slot = 0; slot < Unit.slots.length; ++slot) {
            if(Unit.slots[slot] != null && Unit.slots[slot].slotIndex == this.flags) {
               targetSlot = slot;
               targetNudge = Unit.slots[targetSlot].facingDir == 3?-3:3;
               break;
            }
         }

         return;
      case 5:
         this.mainActor.spriteFrame = 0;
         return;
      case 6:
      case 7:
         this.mainActor.pixelX -= this.deltaX;
         return;
      case 8:
         this.mainActor.spriteFrame = 0;
         return;
      case 9:
         // The impact marker is skipped when flags is not a valid slot from 0 to 11.
         if(this.flags < 0 || this.flags >= 12) {
            return;
         }

         Unit impact;
         (impact = new Unit()).tier = -16;
         impact.serial = --Unit.lastLocalSerial;
         impact.gridX = 1;
         impact.pixelX = GameState.slotCols[this.flags] * 24;
         impact.pixelY = GameState.slotRows[this.flags] * 24;
         impact.pixelX <<= 6;
         impact.pixelY <<= 6;
         ScriptEvent impactEvent;
         (impactEvent = new ScriptEvent((byte)40, impact.serial, (byte)2, (short)0, (short)0, (byte)3)).mainActor = impact;
         activeEvents.addElement(impactEvent);
         return;
      case 10:
         // At step 10 the nudge is subtracted here and added back after the switch, step 11 adds
         // it, and step 12 subtracts it, so the target ends where it started.
         if(targetSlot != -1 && Unit.slots[targetSlot] != null) {
            Unit.slots[targetSlot].pixelX -= targetNudge;
            break;
         }

         // With no target left, the step jumps to duration and the attack ends on this call.
         this.step = this.duration;
         return;
      case 11:
         break;
      case 12:
         if(targetSlot != -1 && Unit.slots[targetSlot] != null) {
            Unit.slots[targetSlot].pixelX -= targetNudge;
         }

         return;
      default:
         return;
      }

      Unit.slots[targetSlot].pixelX += targetNudge;
   }

   /**
    * Adds GameState.randomBelow(|value2| + 1) to value when value2 is nonzero and stores the
    * result in variables[subType]; the change stays on the event, so each new run adds again.
    */
   public final byte setVariable() {
      if(this.subType >= 0 && this.subType < variables.length) {
         if(this.value2 != 0) {
            this.value += GameState.randomBelow(Math.abs(this.value2) + 1);
         }

         variables[this.subType] = this.value;
      }

      return 1;
   }

   /**
    * kind 1 names the unit with serial id, or NPC_ plus the id when none is found; kind 2 is the
    * system label, kind 3 the player, and other kinds give ???.
    */
   public static final String describeActor(byte kind, int id) {
      switch(kind) {
      case 1:
         Unit unit;
         return (unit = Unit.findById(id)) == null?new StringBuffer().append("NPC_").append(id).toString():unit.name;
      case 2:
         return "系统";
      case 3:
         return Unit.player == null?"null_myPlayer":Unit.player.name;
      default:
         return "???";
      }
   }

   /**
    * Has three states: with no menu it opens one and returns 0, and update() then sets duration
    * 99999 to keep the event alive; while the menu stays open it returns 0; once a choice is made
    * it closes the menu and returns 1.
    */
   public final byte showDialog() {
      String text;
      // Missing text is reported in systemMessage and that message is shown in place of the text.
      if((text = (String)textTable.get(new Integer(this.offsetY))) == null) {
         GameState.systemMessage = new StringBuffer().append("Dialog text=null ").append(this.offsetY).toString();
         text = GameState.systemMessage;
      }

      if(ScrollMenu.lastChosenIndex >= 0) {
         ScrollMenu.currentInstance = null;
         ScrollMenu.lastChosenIndex = -1;
         return 1;
      } else if(ScrollMenu.currentInstance == null) {
         ScrollMenu.lastChosenIndex = -1;
         String[] lines;
         (lines = new String[1])[0] = new StringBuffer().append(describeActor(this.subType, this.offsetX)).append(": ").append(text).toString();
         ScrollMenu.currentInstance = new ScrollMenu(8, -1, GameState.screenWidth - 16, -1, null, null, -1, -1, -1, -1, lines, 1, 0);
         return 0;
      } else {
         return 0;
      }
   }

   /**
    * The text holds lines split on '\n': the first is the question and the rest are the options,
    * so "Q\nA\nB" offers A and B. Choosing B (index 1) stores 2 in variables[flags] and records
    * (eventIndex, 13, 2).
    */
   public final byte showChoice() {
      String text;
      if((text = (String)textTable.get(new Integer(this.offsetY))) != null && text.length() >= 1) {
         if(ScrollMenu.lastChosenIndex >= 0) {
            if(this.flags >= 0 && this.flags < variables.length) {
               variables[this.flags] = ScrollMenu.lastChosenIndex + 1;
               answerRecords.addElement(encodeRecord((byte)eventIndex, (byte)13, ScrollMenu.lastChosenIndex + 1));
            } else {
               GameState.systemMessage = new StringBuffer().append("BUG MC byteValue1 out of bound: ").append(this.flags).toString();
            }

            ScrollMenu.currentInstance = null;
            ScrollMenu.lastChosenIndex = -1;
            return 1;
         } else if(ScrollMenu.currentInstance == null) {
            String[] parts = GameState.splitByChar(text, '\n', -1);
            String[] title;
            (title = new String[1])[0] = new StringBuffer().append(describeActor(this.subType, this.offsetX)).append(": ").append(parts[0]).toString();
            String[] options = new String[parts.length - 1];

            for(int index = 1; index < parts.length; ++index) {
               options[index - 1] = parts[index];
            }

            ScrollMenu.currentInstance = new ScrollMenu(6, -1, GameState.screenWidth - 12, -1, options, null, -1, -1, -1, -1, title, 1, 0);
            ScrollMenu.lastChosenIndex = -1;
            return 0;
         } else {
            return 0;
         }
      } else {
         GameState.systemMessage = new StringBuffer().append("MultipleChoice text=null ").append(this.offsetY).toString();
         return 1;
      }
   }

   /**
    * 33 is bit 32 plus finished; runNextEvent returns it without advancing or checking bounds.
    */
   public final byte stopScript() {
      return 33;
   }

   /**
    * 65 is bit 64 plus finished, handled like stopScript but with its own bit for callers.
    */
   public final byte pauseScript() {
      return 65;
   }

   /**
    * Operators 0 to 5 are ==, !=, >=, <=, > and <; 6 and 7 repeat == and !=, and any other
    * operator is false.
    */
   public static final boolean compareValues(int left, int operator, int right) {
      switch(operator) {
      case 0:
         if(left == right) {
            return true;
         }

         return false;
      case 1:
         if(left != right) {
            return true;
         }

         return false;
      case 2:
         if(left >= right) {
            return true;
         }

         return false;
      case 3:
         if(left <= right) {
            return true;
         }

         return false;
      case 4:
         if(left > right) {
            return true;
         }

         return false;
      case 5:
         if(left < right) {
            return true;
         }

         return false;
      case 6:
         if(left == right) {
            return true;
         }

         return false;
      case 7:
         if(left != right) {
            return true;
         }

         return false;
      default:
         return false;
      }
   }

   /**
    * Reads a value picked by subType (variable, player stat, item count or masked seed), compares
    * it with value using the operator in flags, and on success sets eventIndex to mode and returns
    * 8. Bit 1 is not set, so runNextEvent does not advance past the new index.
    */
   public final byte conditionalJump() {
      int current = 0;
      switch(this.subType) {
      case 0:
         if(this.offsetX >= 0 && this.offsetX < variables.length) {
            current = variables[this.offsetX];
         }
         break;
      case 1:
         current = Unit.player.getStat((byte)this.offsetX);
         // Stat 15 is masked with value, so one bit can be tested, for example value 4 with
         // operator 1 and compared value 0.
         if(this.offsetX == 15) {
            current &= this.value;
         }
         break;
      case 2:
         current = Item2.sumAmountById(this.offsetX);
         break;
      case 3:
         current = Unit.seed & this.value;
         break;
      case 4:
         // subType 4 jumps without a test; mode -1 gives index 9999, which runNextEvent treats as
         // the end of the script.
         if(this.mode == -1) {
            eventIndex = 9999;
            GameState.systemMessage = new StringBuffer().append("EventJump to special -1 index: ").append(this.mode).toString();
         } else {
            // mode is a signed byte read as 0 to 255, so -2 becomes 254.
            eventIndex = this.mode < 0?256 + this.mode:this.mode;
         }

         return 8;
      default:
         // An unknown subType leaves current at 0 and still runs the comparison.
         GameState.systemMessage = new StringBuffer().append("EventJump unknown type: ").append(this.subType).toString();
      }

      if(!compareValues(current, this.flags, this.value)) {
         return 1;
      } else {
         eventIndex = this.mode < 0?256 + this.mode:this.mode;
         return 8;
      }
   }

   /**
    * Both checks must pass for the jump to mode; on failure the counters are restored, which also
    * undoes the first check's change when only the second fails.
    */
   public final byte checkCapacity() {
      byte savedSlotsUsed = slotsUsed;
      int savedMoneyLeft = moneyLeft;
      if(this.canAdjustValue(this.value, this.subType) && this.canAdjustValue(this.value2, this.flags)) {
         eventIndex = this.mode < 0?256 + this.mode:this.mode;
         completedEvents.addElement(this);
         return 8;
      } else {
         slotsUsed = savedSlotsUsed;
         moneyLeft = savedMoneyLeft;
         return 1;
      }
   }

   /**
    * When change is 0, moneyLeft moves by amount and may not go below zero. Otherwise amount is an
    * item id, change is a count, and slotsUsed counts slots, capped at 20. Items for which
    * isSellable is true share one slot holding up to 99; others take a slot per unit. Example:
    * owning 98 and adding 2 gives 100 > 99, which is refused.
    */
   private boolean canAdjustValue(int amount, int change) {
      if(change == 0) {
         if(moneyLeft + amount < 0) {
            return false;
         } else {
            moneyLeft += amount;
            return true;
         }
      } else {
         int owned = Item2.sumAmountById(amount);
         boolean stackable = Item2.isSellable(amount);
         if(change < 0) {
            if(owned + change < 0) {
               return false;
            }

            // Removing non-stackable items frees one slot per unit; a stack frees its slot only
            // when the count reaches exactly zero, so removing 3 of 5 frees nothing.
            if(owned > 0 && owned + change >= 0) {
               if(!stackable) {
                  slotsUsed += change;
               } else if(owned + change == 0) {
                  --slotsUsed;
               }
            }

            return true;
         } else if(!stackable) {
            // Non-stackable items need one free slot per unit: with 18 slots used, adding 3 gives
            // 21 > 20 and is refused.
            if(slotsUsed + change > 20) {
               return false;
            } else {
               slotsUsed += change;
               return true;
            }
         } else if(owned == 0 && slotsUsed + 1 > 20) {
            return false;
         } else if(owned + change > 99) {
            return false;
         } else {
            if(owned == 0) {
               ++slotsUsed;
            }

            return true;
         }
      }
   }

   /**
    * Steps the event once and returns its result: 0 to keep going, 1 when done, or higher bits
    * from warps, jumps, stops and encounters. A finished event returns 1 again on every later
    * call, so callers can safely step it again.
    */
   public final byte update() {
      byte result = 0;
      if(this.pendingMessage.length() > 0) {
         showMessage(this.pendingMessage);
         this.pendingMessage = "";
      }

      if(this.step >= this.duration) {
         return 1;
      } else {
         this.resolveActors();
         // Every type except 43 needs an actor; if none resolves, the event ends without running.
         if(this.mainActor == null && this.type != 43) {
            return 1;
         } else {
            ++this.step;
            switch(this.type) {
            case 2:
            case 10:
               result = this.walkStep();
               break;
            case 3:
               result = this.turnInPlace();
               break;
            case 4:
               result = this.applyWarp();
               break;
            case 5:
               result = this.applyStatusOn();
               break;
            case 6:
               result = this.applyStatusOff();
               break;
            case 7:
               result = this.joinParty();
               break;
            case 11:
               result = this.triggerEncounter();
               break;
            case 12:
               if((result = this.showDialog()) == 0) {
                  // Raising duration keeps the step check at the top from ending the event while
                  // the menu waits for input.
                  this.duration = 99999;
               }
               break;
            case 13:
               if((result = this.showChoice()) == 0) {
                  this.duration = 99999;
               }
               break;
            case 15:
               // Types 15 and 28 do nothing here; they are only recorded for later reading.
               completedEvents.addElement(this);
               result = 1;
               break;
            case 16:
               result = this.checkCapacity();
               break;
            case 19:
               result = this.setEmote();
               break;
            case 21:
               result = this.setVariable();
               break;
            case 22:
               result = this.conditionalJump();
               break;
            case 25:
               result = this.battleAction();
               break;
            case 26:
               result = this.applyStatChange();
               break;
            case 28:
               completedEvents.addElement(this);
               result = 1;
               break;
            case 32:
               result = this.inviteToParty();
               break;
            case 33:
               result = this.kickFromParty();
               break;
            case 34:
               result = this.stopScript();
               break;
            case 35:
               result = this.pauseScript();
               break;
            case 37:
               result = this.handleSelfTarget();
               break;
            case 38:
               result = this.runCommand();
               break;
            case 39:
               result = this.controlAutoMode();
               break;
            case 40:
               result = this.movePixels(this.mainActor);
               // Followers are moved with the same per-step values, and the last child's result is
               // returned; all units share one step count, so they finish together.
               if(this.mainActor.children != null) {
                  Enumeration children = this.mainActor.children.elements();

                  while(children.hasMoreElements()) {
                     result = this.movePixels((Unit)children.nextElement());
                  }
               }
               break;
            case 41:
               result = this.moveArc(this.mainActor);
               if(this.mainActor.children != null) {
                  Enumeration children = this.mainActor.children.elements();

                  while(children.hasMoreElements()) {
                     result = this.moveArc((Unit)children.nextElement());
                  }
               }

               // The speed grows only after the leader and every child have moved, so each unit
               // gets the same speed on the same step.
               this.deltaX += this.stepX;
               this.deltaY += this.stepY;
               break;
            case 42:
               result = this.shake(this.mainActor);
               break;
            case 43:
               result = this.createUnit();
               break;
            case 44:
               result = this.removeUnits();
               break;
            case 45:
               result = this.moveGrid(this.mainActor);
               if(this.mainActor.children != null) {
                  Enumeration children = this.mainActor.children.elements();

                  while(children.hasMoreElements()) {
                     result = this.moveGrid((Unit)children.nextElement());
                  }
               }
               break;
            case 46:
               result = this.fadeColor(this.mainActor);
               if(this.mainActor.children != null) {
                  Enumeration children = this.mainActor.children.elements();

                  while(children.hasMoreElements()) {
                     result = this.fadeColor((Unit)children.nextElement());
                  }
               }
               break;
            case 47:
               result = this.addChatLines();
               break;
            case 48:
               result = this.tickBubble();
               break;
            default:
               break;
            }

            // Clears the lowest flag bit on the actor for every type except 11, so the bit
            // triggerEncounter sets survives.
            if(this.mainActor != null && this.type != 11) {
               this.mainActor.flags &= 0xffffffe;
            }

            return result;
         }
      }
   }

   /**
    * Null is reported as not idle; a unit with no queue or an empty queue has nothing waiting.
    */
   public static final boolean hasNoPendingEvents(Unit unit) {
      if(unit == null) {
         return false;
      } else if(queuesByActor == null) {
         return true;
      } else {
         Vector queue;
         if((queue = (Vector)queuesByActor.get(new Integer(unit.serial))) == null) {
            return true;
         } else {
            return queue.isEmpty();
         }
      }
   }

   /**
    * Events with id 0 are not queued; party events are queued under both ids, so processEvents can
    * wait until both units reach them.
    */
   public static final void queueActorEvents(ScriptEvent event) {
      if(event == null) {
         return;
      } else if(event.targetId == 0) {
         return;
      } else {
         queueEventFor(event, new Integer(event.targetId));
         if(event.type == 32 || event.type == 33) {
            queueEventFor(event, new Integer(event.secondaryId));
         }

      }
   }

   public static final void queueEventFor(ScriptEvent event, Integer key) {
      if(event != null && key != null) {
         Vector queue;
         if((queue = (Vector)queuesByActor.get(key)) == null) {
            queue = new Vector();
            queuesByActor.put(key, queue);
         }

         queue.addElement(event);
      }
   }

   /**
    * Returns the first event and empties the whole queue; the empty Vector stays in the table
    * until pruneEmptyQueues runs.
    */
   public static final ScriptEvent popEvent(Integer key) {
      Vector queue;
      if((queue = (Vector)queuesByActor.get(key)) != null && queue.size() > 0) {
         ScriptEvent first = (ScriptEvent)queue.firstElement();
         queue.removeAllElements();
         return first;
      } else {
         return null;
      }
   }

   /**
    * Only type 10 follower walks are accepted, and they go to the front, so a follower catches up
    * before anything else queued for it.
    */
   public static final void prependEvent(ScriptEvent event) {
      if(event == null) {
         return;
      } else if(event.targetId == 0) {
         return;
      } else if(event.type != 10) {
         return;
      } else {
         Integer key = new Integer(event.targetId);
         Vector queue;
         if((queue = (Vector)queuesByActor.get(key)) == null) {
            queue = new Vector();
            queuesByActor.put(key, queue);
         }

         queue.insertElementAt(event, 0);
      }
   }

   /**
    * Steps the head of messageEvents, releases follower walks, then steps the head of every actor
    * queue, ORing the finished results together. It returns early when the result passes 1, and
    * prunes empty queues when anything was removed.
    */
   public static final int processEvents() {
      boolean changed = false;
      int result = 0;
      if(messageEvents.size() >= 1 && ((ScriptEvent)messageEvents.firstElement()).update() == 1) {
         messageEvents.removeElementAt(0);
      }

      Enumeration delayedKeys = delayedEvents.keys();

      while(delayedKeys.hasMoreElements()) {
         Integer key = (Integer)delayedKeys.nextElement();
         ScriptEvent delayed = (ScriptEvent)delayedEvents.get(key);
         int parentId = Unit.findById(key.intValue()).parentId;
         Vector queue;
         ScriptEvent first;
         // a follower starts moving once its leader is walking
         if((queue = (Vector)queuesByActor.get(new Integer(parentId))) != null && !queue.isEmpty() && ((first = (ScriptEvent)queue.firstElement()).type == 2 || first.type == 10)) {
            prependEvent(delayed);
            delayedEvents.remove(key);
         }
      }

      Enumeration queueKeys = queuesByActor.keys();

      while(queueKeys.hasMoreElements()) {
         Integer key = (Integer)queueKeys.nextElement();
         Vector queue;
         if((queue = (Vector)queuesByActor.get(key)) != null && !queue.isEmpty()) {
            ScriptEvent event;
            // A null entry is dropped and the loop moves to the next queue.
            if((event = (ScriptEvent)queue.elementAt(0)) == null) {
               queue.removeElementAt(0);
               changed = true;
               continue;
            }

            if(event.type != 32 && event.type != 33) {
               byte stepResult;
               // A result of 0 leaves the event at the head for the next call.
               if((stepResult = event.update()) == 0) {
                  continue;
               }

               result |= stepResult;
               queue.removeElement(event);
               changed = true;
            } else {
               // A party event sits in two queues; it runs only when the loop reaches the leader's
               // key, so it is stepped once.
               if(key.intValue() != event.targetId) {
                  continue;
               }

               Vector leaderQueue = (Vector)queuesByActor.get(new Integer(event.targetId));
               Vector memberQueue = (Vector)queuesByActor.get(new Integer(event.secondaryId));
               // Checks that both queues exist and hold the event; if not, the event is reported
               // and dropped from the current queue so the queue cannot stall.
               if(leaderQueue == null) {
                  GameState.systemMessage = new StringBuffer().append("BUG1: INVITE/KICK leaderList=null : c=").append(event).toString();
                  queue.removeElement(event);
                  changed = true;
                  continue;
               }

               if(memberQueue == null) {
                  GameState.systemMessage = new StringBuffer().append("BUG2: INVITE/KICK memberList=null ").append(event).toString();
                  queue.removeElement(event);
                  changed = true;
                  continue;
               }

               if(!leaderQueue.contains(event)) {
                  GameState.systemMessage = new StringBuffer().append("BUG3: INVITE/KICK leaderList not contains control ").append(event).toString();
                  queue.removeElement(event);
                  changed = true;
                  continue;
               }

               if(!memberQueue.contains(event)) {
                  GameState.systemMessage = new StringBuffer().append("BUG4: INVITE/KICK memberList not contains control ").append(event).toString();
                  queue.removeElement(event);
                  changed = true;
                  continue;
               }

               // both parties must have the event at the front of their queue
               if(memberQueue.firstElement() != event || leaderQueue.firstElement() != event) {
                  continue;
               }

               // Party events run in one step, and both copies are removed together.
               result |= event.update();
               leaderQueue.removeElement(event);
               memberQueue.removeElement(event);
               changed = true;
               // A kicked member loses its pending follower walk.
               if(event.type == 33) {
                  delayedEvents.remove(new Integer(event.secondaryId));
               }
            }

            // A code such as 2, from a warp that removed the player's party, ends the pass before
            // other queues run.
            if(result > 1) {
               return result;
            }

            // Only finished events get here; a finished walk gives the next party member a type 10
            // walk in the same direction, kept in delayedEvents under the walker's serial, so it
            // replaces any older one and passes down the party line.
            switch(event.type) {
            case 2:
            case 10:
               Unit next;
               if(event.mainActor == null || (next = event.mainActor.nextSibling()) == null) {
                  continue;
               }

               ScriptEvent follow = new ScriptEvent((byte)10, next.serial, event.subType);
               delayedEvents.put(new Integer(event.targetId), follow);
               continue;
            default:
               continue;
            }
         }
      }

      if(changed) {
         pruneEmptyQueues();
      }

      return result;
   }

   /**
    * Adds value to stat subType and spawns a floating label: a zero value shows a fixed text, and
    * otherwise the stat label with a sign and the value, so 5 gives label+5. The two label events
    * share a queue, so the 14-step arc runs before the 4-step hold that removes the label.
    */
   public final byte applyStatChange() {
      this.mainActor.addStat(this.subType, this.value);
      this.duration = 1;
      Unit label;
      (label = new Unit()).serial = --Unit.lastLocalSerial;
      label.tier = -10;
      label.pixelX = this.mainActor.pixelX << 6;
      label.pixelY = this.mainActor.pixelY << 6;
      label.name = "失误";
      label.flags = 255;
      if(this.value != 0) {
         label.name = Unit.labels[this.subType];
         if(this.value > 0) {
            label.name = new StringBuffer().append(label.name).append("+").toString();
            label.flags = 65280;
         } else {
            label.flags = 16711680;
         }

         label.name = new StringBuffer().append(label.name).append(this.value).toString();
      }

      Unit.pending.addElement(label);
      queueEventFor(new ScriptEvent((byte)41, label.serial, (byte)14, (short)0, (short)-1042, (byte)0), new Integer(label.serial));
      queueEventFor(new ScriptEvent((byte)40, label.serial, (byte)4, (short)0, (short)0, (byte)2), new Integer(label.serial));
      return 1;
   }

   /**
    * Runs the event at eventIndex and advances on bit 1; it returns 16 when no script is loaded or
    * the index is out of range, and -9 after skipping a null entry.
    */
   public static final int runNextEvent() {
      if(eventList == null) {
         GameState.systemMessage = "BUG: eventExe: eventList=null";
         return 16;
      } else if(eventIndex >= 0 && eventIndex < eventList.length) {
         ScriptEvent event;
         if((event = eventList[eventIndex]) == null) {
            GameState.systemMessage = new StringBuffer().append("BUG: eventExe: null control: eventIndex=").append(eventIndex).toString();
            ++eventIndex;
            return -9;
         } else if(event.type == 4) {
            // A warp ends the script: mode becomes 0 when the target map offsetX is the current
            // map and 1 otherwise, the warp is recorded, and 2 is returned.
            event.mode = event.offsetX == MapView.mapId?(byte)0:(byte)1;
            completedEvents.addElement(event);
            eventIndex = -1;
            eventList = null;
            Unit.statsLoaded = false;
            return 2;
         } else {
            int result;
            if(((result = event.update()) & 4) == 4) {
               pendingEvents.addElement(event);
            }

            // Stop (32) and pause (64) results are returned as they are, with no advance; other
            // results advance on bit 1 and add 16 when the new index falls outside the script.
            if((result & 32) != 32 && (result & 64) != 64) {
               if((result & 1) == 1) {
                  ++eventIndex;
               }

               if(eventIndex < 0 || eventIndex >= eventList.length) {
                  result |= 16;
               }

               return result;
            } else {
               return result;
            }
         }
      } else {
         return 16;
      }
   }

   /**
    * Empties the queues, the held follower walks and the pending, active and saved lists;
    * messageEvents and completedEvents are kept.
    */
   public static final void clearAllEvents() {
      queuesByActor.clear();
      delayedEvents.clear();
      pendingEvents.removeAllElements();
      activeEvents.removeAllElements();
      savedEvents.removeAllElements();
   }

   public static final void queueEvent(ScriptEvent event) {
      pendingEvents.addElement(event);
   }

   /**
    * Steps every active event and removes those that returned 1; removal is done after the loop so
    * activeEvents is not changed while it is being enumerated.
    */
   public static final void removeFinishedEvents() {
      Vector finished = null;
      Enumeration events = activeEvents.elements();

      while(events.hasMoreElements()) {
         ScriptEvent event;
         if((event = (ScriptEvent)events.nextElement()).update() == 1) {
            if(finished == null) {
               finished = new Vector();
            }

            finished.addElement(event);
         }
      }

      if(finished != null) {
         events = finished.elements();

         while(events.hasMoreElements()) {
            ScriptEvent event = (ScriptEvent)events.nextElement();
            activeEvents.removeElement(event);
         }

      }
   }

   /**
    * Runs one frame of events and returns 1 while anything is active or queued. New pending events
    * are admitted only when everything else has finished: a run of type 26 stat changes together,
    * one event below type 40 alone, or a run of type 40 and higher movement events.
    */
   public static final int tick() {
      removeFinishedEvents();
      processEvents();
      if(activeEvents.size() + queuesByActor.size() > 0) {
         return 1;
      } else if(pendingEvents.size() <= 0) {
         return 0;
      } else {
         ScriptEvent event = (ScriptEvent)pendingEvents.firstElement();

         while(event.type == 26) {
            activeEvents.addElement(event);
            pendingEvents.removeElementAt(0);
            if(pendingEvents.isEmpty()) {
               return 1;
            }

            if((event = (ScriptEvent)pendingEvents.firstElement()).type != 26) {
               return 1;
            }
         }

         if(event.type < 40) {
            activeEvents.addElement(event);
            pendingEvents.removeElementAt(0);
            return 1;
         } else {
            // Movement events with subType 0 go to activeEvents; any other subType is used as the
            // queue key, so events that share it run in order.
            for(; event.type >= 40; event = (ScriptEvent)pendingEvents.firstElement()) {
               if(event.subType == 0) {
                  activeEvents.addElement(event);
               } else {
                  queueEventFor(event, new Integer(event.subType));
               }

               pendingEvents.removeElement(event);
               if(pendingEvents.isEmpty()) {
                  return 1;
               }
            }

            return 1;
         }
      }
   }

   /**
    * Removes null and empty queues so the size check in tick sees only real work; it removes
    * entries during key enumeration.
    */
   public static final void pruneEmptyQueues() {
      Enumeration keys = queuesByActor.keys();

      while(keys.hasMoreElements()) {
         Object key = keys.nextElement();
         Vector queue;
         if((queue = (Vector)queuesByActor.get(key)) == null || queue.isEmpty()) {
            queuesByActor.remove(key);
         }
      }

   }

   /**
    * Shows a notice at the view offset, raised 16 pixels when there is room; the unit is found
    * later by its negative serial through resolveActors. The 16-step hold with flag 2 removes it
    * at the end, and inserting at the front makes it play before older queued notices.
    */
   public static final void showMessage(String text) {
      Unit label;
      (label = new Unit()).name = text;
      label.tier = -10;
      label.serial = --Unit.lastLocalSerial;
      label.pixelX = GameState.offsetX + 16 << 6;
      label.pixelY = (GameState.offsetY > 16?GameState.offsetY - 16:1) << 6;
      label.flags = 16777215;
      Unit.pending.addElement(label);
      ScriptEvent hold = new ScriptEvent((byte)40, label.serial, (byte)16, (short)0, (short)0, (byte)2);
      messageEvents.insertElementAt(hold, 0);
   }

   /**
    * Shows a chat text, as a plain line when the player's flag 2048 is clear and as a sliding
    * banner otherwise. The three banner events play one after another because only the head of
    * messageEvents is stepped: a 5-step slide in, a 20-step hold, and a 20-step slide out that
    * removes the unit.
    */
   public static final void showSpeechBubble(String text) {
      if(text == null) {
         return;
      }

      if((Unit.player.flags & 2048) == 0) {
         String shortened = text;
         // Channels up to 4 keep the second character in brackets and drop the first three, so
         // "[W]hi" stays "[W]hi"; the text needs at least three characters for this.
         if(GameState.classifyChannel(text) <= 4) {
            shortened = new StringBuffer().append("[").append(text.substring(1, 2)).append("]").append(text.substring(3, text.length())).toString();
         }

         addPlainMessage(shortened);
         return;
      }

      Unit label;
      (label = new Unit()).name = text;
      label.tier = -20;
      label.serial = --Unit.lastLocalSerial;
      label.pixelX = 8128;
      label.pixelY = GameState.screenHeight - GameState.lineHeight << 6;
      switch(GameState.classifyChannel(label.name)) {
      case 1:
         label.flags = 0;
         break;
      case 2:
         label.flags = 12262171;
         break;
      case 3:
         label.flags = 11866520;
         break;
      case 4:
         label.flags = 15902211;
         break;
      case 5:
         label.flags = 1015060;
         break;
      case 6:
         label.flags = 1142453;
         break;
      default:
         break;
      }

      ScriptEvent slideIn;
      (slideIn = new ScriptEvent((byte)41, label.serial, (byte)5, (short)-3448, (short)0, (byte)1)).mainActor = label;
      messageEvents.addElement(slideIn);
      ScriptEvent hold;
      (hold = new ScriptEvent((byte)40, label.serial, (byte)20, (short)0, (short)0, (byte)0)).mainActor = label;
      messageEvents.addElement(hold);
      ScriptEvent slideOut;
      (slideOut = new ScriptEvent((byte)41, label.serial, (byte)20, (short)136, (short)0, (byte)2)).mainActor = label;
      messageEvents.addElement(slideOut);
   }

   /**
    * Empties the queue keyed -20 and removes the unit of its first event from the pending list.
    */
   public static final void removeTimedMessage() {
      ScriptEvent event;
      if((event = popEvent(new Integer(-20))) == null) {
         return;
      }

      event.resolveActors();
      if(event.mainActor != null) {
         Unit.pending.removeElement(event.mainActor);
      }
   }

   /**
    * Adds member to leader's party and returns 0, or a negative code: -1 null, -6 the same unit,
    * -5 leader already a follower, -4 member already in a party, -2 already a child, -3 party full
    * at three followers.
    */
   public static final int linkActors(Unit leader, Unit member) {
      if(leader != null && member != null) {
         if(leader == member) {
            if(leader == Unit.player) {
               errorCode = 6;
            }

            return -6;
         } else if(leader.parent != null && leader.parent != leader) {
            if(leader == Unit.player || member == Unit.player) {
               errorCode = 2;
            }

            return -5;
         } else if(member.parent != null) {
            if(member == Unit.player || leader == Unit.player) {
               errorCode = 5;
            }

            return -4;
         } else {
            // The first follower makes the leader its own parent; detachActor and the warp code
            // rely on this to recognise a leader.
            if(leader.children == null) {
               leader.children = new Vector();
               leader.parent = leader;
            } else if(leader.children.contains(member)) {
               if(leader == Unit.player || member == Unit.player) {
                  errorCode = 5;
               }

               return -2;
            }

            if(leader.children.size() >= 3) {
               if(leader == Unit.player || member == Unit.player) {
                  errorCode = 4;
               }

               return -3;
            } else {
               // The new member starts on the last follower's tile and facing, or the leader's
               // when there are no followers, so it joins the end of the line.
               Unit last = leader;
               if(leader.children.size() > 0) {
                  last = (Unit)leader.children.lastElement();
               }

               member.gridX = last.gridX;
               member.gridY = last.gridY;
               member.pixelX = last.pixelX;
               member.pixelY = last.pixelY;
               member.facingDir = last.facingDir;
               leader.children.addElement(member);
               member.parent = leader;
               member.parentId = leader.serial;
               leader.parentId = leader.serial;
               if(leader == Unit.player || leader == Unit.player.parent) {
                  showSpeechBubble(new StringBuffer().append("[").append(member.name).append("]加入了[").append(leader.name).append("]的队伍").toString());
               }

               return 0;
            }
         }
      } else {
         errorCode = 1;
         return -1;
      }
   }

   /**
    * Removes unit from its party, or dissolves the party when unit is the leader, and returns 0 or
    * a negative code with errorCode set. Every follower is first moved to the leader's tile and
    * its held walk dropped, so nobody is left mid-step.
    */
   public static final int detachActor(Unit unit) {
      if(unit == null) {
         errorCode = 1;
         return -1;
      } else {
         Unit leader;
         if((leader = unit.parent) == null) {
            errorCode = 1;
            return -1;
         } else if(leader.parent != leader) {
            errorCode = 2;
            return -2;
         } else if(leader.children == null) {
            errorCode = 3;
            return -3;
         } else {
            delayedEvents.remove(new Integer(leader.serial));
            Enumeration children = leader.children.elements();

            while(children.hasMoreElements()) {
               Unit child = (Unit)children.nextElement();
               delayedEvents.remove(new Integer(child.serial));
               child.gridX = leader.gridX;
               child.gridY = leader.gridY;
               child.pixelX = leader.pixelX;
               child.pixelY = leader.pixelY;
               child.facingDir = leader.facingDir;
            }

            if(leader == unit) {
               children = leader.children.elements();

               while(children.hasMoreElements()) {
                  Unit child;
                  (child = (Unit)children.nextElement()).parent = null;
                  child.parentId = -1;
                  child.flags &= -129;
               }

               leader.flags &= -129;
               leader.children.removeAllElements();
               leader.children = null;
               leader.parent = null;
               leader.parentId = -1;
            } else {
               unit.parent = null;
               unit.parentId = -1;
               leader.children.removeElement(unit);
               unit.flags &= -129;
               // A party whose last follower leaves stops being a party.
               if(leader.children.isEmpty()) {
                  leader.children = null;
                  leader.parent = null;
               }
            }

            // Selection moves back to the player after any change.
            MapView.selected = Unit.player;
            return 0;
         }
      }
   }

   /**
    * Writes the type byte and the fields for that type; types not listed write only the type byte.
    * Case 4 folds a negative offsetX into 0 to 255 on the event itself before writing.
    */
   public final void writeTo(DataOutputStream output) throws Exception {
      output.writeByte(this.type);
      switch(this.type) {
      case 2:
      case 3:
      case 19:
         output.writeInt(this.targetId);
         output.writeByte(this.subType);
         return;
      case 4:
         output.writeInt(this.targetId);
         if(this.offsetX < 0) {
            this.offsetX += 256;
         }

         output.writeShort(this.offsetX);
         output.writeByte(this.subType);
         output.writeByte(this.flags);
         output.writeByte(this.mode);
         return;
      case 5:
      case 6:
         output.writeInt(this.targetId);
         output.writeByte(this.subType);
         return;
      case 7:
      case 8:
      case 32:
      case 33:
         output.writeInt(this.targetId);
         output.writeInt(this.secondaryId);
         output.writeByte(this.subType);
         return;
      case 11:
         output.writeInt(this.targetId);
         output.writeByte(this.flags);
         output.writeInt(this.value);
         output.writeByte(this.subType);
         return;
      case 15:
         output.writeInt(this.targetId);
         output.writeByte(this.subType);
         output.writeShort(this.offsetX);
         output.writeInt(this.value);
         return;
      case 16:
         output.writeByte(this.subType);
         output.writeInt(this.value);
         output.writeByte(this.flags);
         output.writeInt(this.value2);
         output.writeByte(this.mode);
         return;
      case 25:
         output.writeByte(this.subType);
         output.writeByte(this.flags);
         output.writeShort(this.offsetX);
         return;
      case 28:
         output.writeInt(this.targetId);
         output.writeByte(this.subType);
         output.writeInt(this.value);
         output.writeByte(this.flags);
         return;
      case 30:
         output.writeInt(this.targetId);
         output.writeShort(this.offsetX);
         output.writeShort(this.offsetY);
         output.writeShort(this.extra);
         return;
      case 37:
         output.writeInt(this.targetId);
         output.writeInt(this.secondaryId);
         return;
      case 38:
         output.writeInt(this.targetId);
         output.writeByte(this.subType);
         output.writeShort(this.offsetX);
         output.writeInt(this.value);
         break;
      default:
         break;
      }
   }

   /**
    * Encodes one event into a 12-byte record padded with zero bytes.
    */
   public static final byte[] toBytes(ScriptEvent event) {
      byte[] encoded = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(byteStream);

      try {
         event.writeTo(output);
         encoded = byteStream.toByteArray();
         output.close();
         byteStream.close();
      } catch (Exception e) {
      }

      // every record is padded to a fixed 12 bytes
      byte[] record = new byte[12];
      System.arraycopy(encoded, 0, record, 0, encoded.length);
      return record;
   }

   /**
    * Moves pendingEvents into savedEvents and returns a hex string of every event saved so far,
    * compacted when compact is true.
    */
   public static final String exportPending(boolean compact) {
      Enumeration events = pendingEvents.elements();

      while(events.hasMoreElements()) {
         savedEvents.addElement(events.nextElement());
      }

      pendingEvents.removeAllElements();
      return GameState.toHex(encodeAll(savedEvents.elements(), compact));
   }

   /**
    * Packs a script index, a record type and a big-endian int into six bytes, so 258 gives 00 00
    * 01 02 in the last four.
    */
   public static final byte[] encodeRecord(byte scriptIndex, byte recordType, int number) {
      byte[] record;
      (record = new byte[6])[0] = scriptIndex;
      record[1] = recordType;
      record[2] = (byte)(number >> 24 & 255);
      record[3] = (byte)(number >> 16 & 255);
      record[4] = (byte)(number >> 8 & 255);
      record[5] = (byte)(number & 255);
      return record;
   }

   /**
    * Joins six-byte records end to end, so three records give 18 bytes.
    */
   public static final byte[] concatRecords(Vector records) {
      int size = records.size();
      byte[] joined = new byte[6 * records.size()];

      for(int index = 0; index < size; ++index) {
         System.arraycopy(records.elementAt(index), 0, joined, index * 6, 6);
      }

      return joined;
   }

   /**
    * Joins the 12-byte records of all events; compact mode passes them through compactRecords.
    */
   public static final byte[] encodeAll(Enumeration events, boolean compact) {
      byte[] encoded = null;
      ByteArrayOutputStream byteStream = new ByteArrayOutputStream();

      try {
         while(events.hasMoreElements()) {
            byteStream.write(toBytes((ScriptEvent)events.nextElement()));
         }

         encoded = byteStream.toByteArray();
         byteStream.close();
      } catch (Exception e) {
      }

      return compact?compactRecords(encoded, (byte)12):encoded;
   }

   // keeps the first record's target id once, then packs common record types into a single byte
   public static final byte[] compactRecords(byte[] records, byte recordSize) {
      int length;
      if((length = records.length) == 0) {
         return new byte[0];
      } else {
         int position = 0;
         byte[] packed = new byte[records.length];
         System.arraycopy(records, 1, packed, 0, 4);
         position += 4;

         for(int offset = 0; offset < length; offset += recordSize) {
            // Offset 5 is the first byte after the type and id, which is subType for walk, turn
            // and emote. Walk packs as 0xE0|subType and turn as 0xF0|subType, so subType must fit
            // 0..15. Example: a walk with subType 2 packs to 0xE2, one byte instead of 12.
            if(records[offset] == 2) {
               packed[position] = (byte)(224 | records[offset + 5]);
               ++position;
            } else if(records[offset] == 3) {
               packed[position] = (byte)(240 | records[offset + 5]);
               ++position;
            } else if(records[offset] == 19) {
               byte emote;
               // An emote outside 0..15 would spill into the tag bits, so 10 is used instead.
               if((emote = records[offset + 5]) < 0 || emote > 15) {
                  emote = 10;
               }

               packed[position] = (byte)(192 | emote);
               ++position;
            } else if(records[offset] == 5) {
               packed[position] = -48;
               ++position;
            } else if(records[offset] == 6) {
               packed[position] = -47;
               ++position;
            } else {
               packed[position] = records[offset];
               ++position;
               System.arraycopy(records, offset + 5, packed, position, 7);
               position += 7;
            }
         }

         byte[] result = new byte[position];
         System.arraycopy(packed, 0, result, 0, position);
         return result;
      }
   }

   /**
    * Replaces all text with count entries of a short id and a UTF string; a count of zero or less
    * leaves the table empty.
    */
   public static final void loadTexts(DataInputStream input) throws Exception {
      textTable.clear();
      short count = input.readShort();

      for(int index = 0; index < count; ++index) {
         short id = input.readShort();
         String text = input.readUTF();
         textTable.put(new Integer(id), text);
      }

   }

   /**
    * Queues a chat line through a 10-step type 47 event on messageEvents; the line unit is not
    * added to the pending list and carries the channel colour in its flags.
    */
   static final void addPlainMessage(String text) {
      if(text == null) {
         return;
      }

      int color = 0;
      switch(GameState.classifyChannel(text)) {
      case 1:
         color = 0;
         break;
      case 2:
         color = 12262171;
         break;
      case 3:
         color = 11866520;
         break;
      case 4:
         color = 15902211;
         break;
      case 5:
         color = 1015060;
         break;
      case 6:
         color = 1142453;
         break;
      default:
         break;
      }

      Unit line;
      (line = new Unit()).name = text;
      line.flags = color;
      line.serial = --Unit.lastLocalSerial;
      ScriptEvent event;
      (event = new ScriptEvent((byte)47, line.serial, 0)).mainActor = line;
      event.duration = 10;
      messageEvents.addElement(event);
   }

   /**
    * At step 1 wraps the text to the screen width and appends each line to chatLines, dropping the
    * oldest beyond MapView.visibleRows; the remaining steps only hold the message queue until
    * duration.
    */
   private byte addChatLines() {
      if(this.step == 1) {
         String[] lines = GameState.wrapText(this.mainActor.name, GameState.font, GameState.screenWidth);

         for(int index = 0; index < lines.length; ++index) {
            Unit line;
            (line = new Unit()).flags = this.mainActor.flags;
            line.name = lines[index];
            // The first line starts a 10-second timer; an overflow restarts it only while it is
            // still running.
            if(MapView.nextMessageTime == 0L) {
               MapView.nextMessageTime = System.currentTimeMillis() + 10000L;
            }

            chatLines.addElement(line);
            if(chatLines.size() > MapView.visibleRows) {
               if(MapView.nextMessageTime > System.currentTimeMillis()) {
                  MapView.nextMessageTime = System.currentTimeMillis() + 10000L;
               }

               chatLines.removeElementAt(0);
            }
         }
      }

      return (byte)(this.step == this.duration?1:0);
   }

   /**
    * Shows a short bubble over the unit named speaker, if one exists: text longer than 5
    * characters is cut, so "abcdefg" becomes "abcde...". hp 100 sets the tickBubble lifetime and
    * maxHp holds the text width.
    */
   public static final void showTitledMessage(String speaker, String text) {
      if(speaker != null && text != null) {
         Unit speakerUnit;
         if((speakerUnit = Unit.findByName(speaker)) != null) {
            Unit bubble;
            (bubble = new Unit()).name = speaker;
            if(text.length() > 5) {
               text = new StringBuffer().append(text.substring(0, 5)).append("...").toString();
            }

            bubble.description = text;
            bubble.tier = -21;
            bubble.serial = --Unit.lastLocalSerial;
            bubble.pixelX = speakerUnit.gridX;
            bubble.pixelY = speakerUnit.gridY;
            bubble.hp = 100;
            bubble.maxHp = (short)GameState.measureWidth(text, GameState.font);
            ScriptEvent event;
            (event = new ScriptEvent((byte)48, bubble.serial, 0)).duration = 400;
            event.mainActor = bubble;
            Integer key;
            // If a bubble for the same name is already queued, the new one waits behind it, and
            // value names that queue so tickBubble can shorten the current bubble.
            if((key = findControllerId(bubble.name, 48)) != null) {
               event.value = key.intValue();
               queueEventFor(event, key);
               return;
            }

            event.value = bubble.serial;
            queueEventFor(event, new Integer(bubble.serial));
         }
      }
   }

   /**
    * Returns the key of a queue holding an event of the given type whose actor has this name, or
    * null; Hashtable order decides which key is found when several match.
    */
   static final Integer findControllerId(String name, int eventType) {
      Enumeration keys = queuesByActor.keys();

      while(keys.hasMoreElements()) {
         Integer key = (Integer)keys.nextElement();
         Vector queue;
         if((queue = (Vector)queuesByActor.get(key)) != null && !queue.isEmpty()) {
            Enumeration events = queue.elements();

            while(events.hasMoreElements()) {
               ScriptEvent event;
               if((event = (ScriptEvent)events.nextElement()) != null && event.mainActor != null && event.mainActor.name.equals(name) && event.type == eventType) {
                  return key;
               }
            }
         }
      }

      return null;
   }

   /**
    * If secondaryId is the local player, selects the player and sets pendingAction 1; it always
    * finishes in one step.
    */
   final byte handleSelfTarget() {
      if(this.secondaryId == Unit.player.serial) {
         GameState.selectedUnitId = this.secondaryId;
         pendingAction = 1;
      }

      return 1;
   }

   /**
    * For the local player's own record, subType 0 turns auto mode on, with flags 1 or 2 setting a
    * 5- or 60-second interval and other flags keeping the current one, and subType 1 turns it off.
    * subType 2 runs a 20-step animation, and any other case finishes at once.
    */
   final byte controlAutoMode() {
      if(this.targetId == GameState.saveKey && (this.subType == 0 || this.subType == 1)) {
         if(this.subType == 0) {
            GameState.autoMode = true;
            switch(this.flags) {
            case 1:
               GameState.autoInterval = 5000L;
               break;
            case 2:
               GameState.autoInterval = 60000L;
               break;
            default:
               break;
            }
         } else if(this.subType == 1) {
            GameState.autoMode = false;
         }
      } else if(this.subType == 2) {
         if(this.step == 1) {
            this.duration = 20;
         }

         switch(this.step) {
         case 1:
         case 2:
            this.mainActor.facingDir = 3;
            if((this.step & 1) == 0) {
               this.mainActor.spriteFrame = (byte)(1 & 1 - this.mainActor.spriteFrame);
            }
            break;
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
         case 9:
         case 10:
            // The frame follows (step >> 1) & 3: 0 gives pose 2, otherwise bit 0 of step >> 1, so
            // steps 4, 6 and 8 give frames 0, 1 and 2.
            this.mainActor.spriteFrame = (byte)((this.step >> 1 & 3) == 0?2:this.step >> 1 & 1);
            break;
         case 11:
         case 12:
            this.mainActor.facingDir = 1;
            if((this.step & 1) == 0) {
               this.mainActor.spriteFrame = (byte)(1 & 1 - this.mainActor.spriteFrame);
            }
            break;
         case 13:
         case 14:
         case 15:
         case 16:
         case 17:
         case 18:
         case 19:
         case 20:
            this.mainActor.spriteFrame = (byte)((this.step >> 1 & 3) == 0?2:this.step >> 1 & 1);
            break;
         default:
            break;
         }

         // At most step 20 arrives here, so this returns 0 and the event ends through update's
         // step >= duration check on the following call.
         if(this.step > this.duration) {
            return 1;
         }

         return 0;
      }

      return 1;
   }
}
