/*
 * Records footprint-like marks behind walking players and draws them each frame as one of fifteen
 * flat shapes that fade out and are then dropped. On every tick, each qualifying player's position
 * is compared with that player's last recorded step, and a new timestamped, numbered Step is
 * appended once the player has moved far enough. emit then walks the shared deque from oldest to
 * newest, drops expired steps, pairs each step with the previous one of the same owner group and
 * hands it to draw. previewSteps fills the same deque with a fixed line of steps instead. The
 * settings, built in the constructor, feed every shape's size, color and motion.
 */
package com.velratro.module;

import com.velratro.config.Draft;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;

/**
 * Module whose steps deque and last map are filled by tick or previewSteps and drained by emit, so
 * all three must run on the same thread.
 */
public final class Trails extends Module {
   public static Trails INSTANCE;
   public static final String[] STYLES = new String[]{
      "Следы ног",
      "Лапы",
      "Круги",
      "Расходящиеся кольца",
      "Квадраты",
      "Звёзды",
      "Сердца",
      "Крестики",
      "Ромбы",
      "Треугольники",
      "Искры",
      "Лента",
      "Две дорожки",
      "Спираль",
      "Пузыри"
   };
   /**
    * Its index selects the case in draw's switch, in the order of STYLES, and any index past 13
    * falls to the bubbles.
    */
   public final Setting.Mode style = new Setting.Mode("style", "Вид следов", 0, Trails.STYLES);
   /**
    * The extra entry added by HudModule.withCustom sits at index Palette.NAMES.length, which is
    * the index that makes own visible.
    */
   public final Setting.Mode color = new Setting.Mode("color", "Цвет", 7, HudModule.withCustom(Palette.NAMES));
   public final Setting.Color own = new Setting.Color("own", "Свой цвет", 5999871);
   public final Setting.Slider size = new Setting.Slider("size", "Размер, %", 40.0, 300.0, 10.0, 100.0);
   public final Setting.Slider spacing = new Setting.Slider("spacing", "Расстояние между следами", 0.2, 2.0, 0.1, 0.5);
   public final Setting.Slider lifetime = new Setting.Slider("lifetime", "Сколько держатся, сек", 0.5, 10.0, 0.5, 3.0);
   public final Setting.Slider width = new Setting.Slider("width", "Толщина линий", 1.0, 6.0, 0.5, 2.0);
   public final Setting.Slider alpha = new Setting.Slider("alpha", "Прозрачность, %", 20.0, 100.0, 5.0, 90.0);
   public final Setting.Bool fill = new Setting.Bool("fill", "Заливка фигур", true);
   public final Setting.Bool animate = new Setting.Bool("animate", "Анимация", true);
   public final Setting.Slider speed = new Setting.Slider("speed", "Скорость анимации, %", 10.0, 400.0, 10.0, 100.0);
   public final Setting.Bool colorAnim = new Setting.Bool("colorAnim", "Переливание цвета", true);
   public final Setting.Slider colorSpeed = new Setting.Slider("colorSpeed", "Скорость переливания, %", 10.0, 400.0, 10.0, 100.0);
   public final Setting.Bool self = new Setting.Bool("self", "Мои следы", true);
   public final Setting.Bool others = new Setting.Bool("others", "Следы других игроков", false);
   public final Setting.Bool firstPerson = new Setting.Bool("firstPerson", "Видеть свои от первого лица", true);
   public final Setting.Bool ground = new Setting.Bool("ground", "Только на земле", true);
   public final Setting.Mode ribbon = new Setting.Mode("ribbon", "3D-лента", 1, FxEffects.TRAIL);
   public final Setting.Slider ribbonLength = new Setting.Slider("ribbonLength", "Длина ленты", 10.0, 120.0, 5.0, 50.0);
   /**
    * Steps in time order, oldest first; emit relies on this order both to expire steps and to link
    * each step to the one before it.
    */
   private final ArrayDeque<Trails.Step> steps = new ArrayDeque<>();
   /**
    * Latest step per entity id, used only as the distance anchor for the next step; these entries
    * are never drawn.
    */
   private final Map<Integer, Trails.Step> last = new HashMap<>();
   /**
    * Global step number shared by all players, starting at 1; it drives alternating sides, color
    * offsets and spiral phase.
    */
   private int counter;

   public Trails() {
      super("trails", "Trails", "Следы за идущим игроком: 15 видов", "lines");
      INSTANCE = this;
      this.keybind.key = -1;

      // The order of this array is the order the settings are added, with the Section entries as
      // headers.
      for (Setting s : new Setting[]{
         new Setting.Section("3D-ЛЕНТА"),
         this.ribbon,
         this.ribbonLength,
         new Setting.Section("ВИД"),
         this.style,
         this.color,
         this.own,
         this.size,
         this.spacing,
         this.lifetime,
         this.width,
         this.alpha,
         this.fill,
         new Setting.Section("АНИМАЦИЯ"),
         this.animate,
         this.speed,
         this.colorAnim,
         this.colorSpeed,
         new Setting.Section("УПРАВЛЕНИЕ"),
         this.self,
         this.firstPerson,
         this.others,
         this.ground
      }) {
         this.settings.add(s);
      }

      // The classic shapes are used only while the ribbon mode is 0; any other ribbon mode hides
      // their settings and makes emit skip them.
      BooleanSupplier classic = () -> Draft.mode(this.ribbon) == 0;
      this.ribbonLength.showIf(() -> !classic.getAsBoolean());

      for (Setting s : new Setting[]{
         this.style,
         this.color,
         this.spacing,
         this.lifetime,
         this.width,
         this.fill,
         this.animate,
         this.colorAnim,
         this.ground
      }) {
         s.showIf(classic);
      }

      this.own.showIf(() -> classic.getAsBoolean() && Draft.mode(this.color) == Palette.NAMES.length);
      this.speed.showIf(() -> classic.getAsBoolean() && Draft.bool(this.animate));
      this.colorSpeed.showIf(() -> classic.getAsBoolean() && Draft.bool(this.colorAnim));
      this.firstPerson.showIf(() -> Draft.bool(this.self));
      this.finishSettings();
   }

   @Override
   public void tick() {
      class_310 mc = class_310.method_1551();
      // Clearing both collections when out of a world or inactive stops old anchors from joining
      // with positions from a new session.
      if (mc.field_1687 == null || mc.field_1724 == null || !this.isActive()) {
         this.steps.clear();
         this.last.clear();
      } else {
         // The anchor map grows by one entry per entity id, so it is emptied past 200 entries;
         // affected players are simply reseeded.
         if (this.last.size() > 200) {
            this.last.clear();
         }

         for (class_1657 p : mc.field_1687.method_18456()) {
            boolean mine = p == mc.field_1724;
            // The local player needs only self, while others need the others flag,
            // WorldVisuals.seen and method_5858 to the local player of at most 2304.0; ground then
            // also requires method_24828.
            if ((mine ? this.self.value : this.others.value && WorldVisuals.seen(p) && !(p.method_5858(mc.field_1724) > 2304.0))
               && (!this.ground.value || p.method_24828())) {
               Trails.Step previous = this.last.get(p.method_5628());
               class_243 pos = p.method_73189();
               // An anchor whose method_1025 to the new position exceeds 25.0 counts as a jump, so
               // the else branch reseeds it instead of drawing across the gap.
               if (previous != null && !(previous.pos.method_1025(pos) > 25.0)) {
                  class_243 delta = pos.method_1020(previous.pos);
                  // The anchor only moves when a step is added, so small moves add up until they
                  // reach spacing; with spacing 0.5, moves of 0.3 then 0.3 emit on the second
                  // tick.
                  if (!(delta.method_37267() < this.spacing.value)) {
                     // The 0.02 lift keeps shapes just above the stored position, and yaw is taken
                     // from the move between anchor and new position.
                     Trails.Step step = new Trails.Step(pos.method_1031(0.0, 0.02, 0.0), Math.atan2(delta.field_1350, delta.field_1352), ++this.counter, System.nanoTime(), mine);
                     this.steps.addLast(step);
                     this.last.put(p.method_5628(), step);

                     // The deque is capped at 240 by dropping the oldest steps, whatever their
                     // age.
                     while (this.steps.size() > 240) {
                        this.steps.removeFirst();
                     }
                  }
               } else {
                  // Seed entry with number 0 and time 0; it lives only in last, so it gives a
                  // distance anchor without ever being drawn.
                  this.last.put(p.method_5628(), new Trails.Step(pos, 0.0, 0, 0L, mine));
               }
            }
         }
      }
   }

   /**
    * Replaces all recorded steps with seven fake steps laid out along look from eye, for showing
    * the current style.
    */
   void previewSteps(class_243 eye, class_243 look) {
      this.steps.clear();
      // The look direction is negated so the preview marks face back toward eye, as if walked
      // toward the viewer.
      double yaw = Math.atan2(-look.field_1350, -look.field_1352);
      // A floor of 0.35 keeps preview marks apart at small spacing; with spacing 0.5 they sit 3.5
      // down to 0.5 units along look.
      double gap = Math.max(0.35, this.spacing.value);
      long now = System.nanoTime();

      // Farthest first, so the deque stays oldest first: index 7 gets number 1 and age 7/9 of
      // lifetime, index 1 gets number 7 and age 1/9.
      for (int index = 7; index >= 1; index--) {
         this.steps
            .addLast(
               new Trails.Step(
                  eye.method_1019(look.method_1021(index * gap)).method_1031(0.0, 0.02, 0.0), yaw, 8 - index, now - (long)((index / 9.0) * this.lifetime.value * 1.0E9), true
               )
            );
      }
   }

   /**
    * Draws all live steps for one frame; nothing is drawn and the deque is emptied while a ribbon
    * mode is chosen.
    */
   void emit(class_310 mc) {
      if (this.ribbon.index > 0) {
         this.steps.clear();
      } else {
         long now = System.nanoTime();
         // True only when the firstPerson setting is off and FreeLook.firstPerson reports first
         // person; then the local player's own steps are skipped.
         boolean firstPersonMine = !this.firstPerson.value && FreeLook.firstPerson(mc);
         // Keyed by the mine flag, so a step links to the previous live step of the same group,
         // which for others may belong to another player.
         Map<Boolean, Trails.Step> previous = new HashMap<>();
         Iterator<Trails.Step> iterator = this.steps.iterator();

         while (iterator.hasNext()) {
            Trails.Step step = iterator.next();
            // Age is the fraction of lifetime used; with lifetime 3, a step 1.5 seconds old has
            // age 0.5, and at 1.0 it is removed.
            double age = (now - step.at) / 1.0E9 / this.lifetime.value;
            if (age >= 1.0) {
               iterator.remove();
            } else {
               // The link is recorded even for steps that are not drawn, so hidden steps still act
               // as the before point of later ones.
               Trails.Step before = previous.put(step.mine, step);
               if ((!step.mine || !firstPersonMine) && WorldVisuals.visible(step.pos, 2.0)) {
                  // The before point is passed only when method_1025 to it is below 9.0, so linked
                  // styles do not join far-apart steps.
                  this.draw(Shapes.WORLD, step.pos, before != null && before.pos.method_1025(step.pos) < 9.0 ? before.pos : null, step.yaw, step.number, age, (double)now / 1.0E9);
               }
            }
         }
      }
   }

   /**
    * Draws one step at pos; before is the linked earlier position or null, age runs from 0 to 1
    * and time is in seconds.
    */
   public void draw(Shapes.Draw out, class_243 pos, class_243 before, double yaw, int number, double age, double time) {
      // quads are emitted with both windings so they show from either side
      Shapes.Draw twoSided = new Shapes.Draw() {
         @Override
         public void line(class_243 a, class_243 b, int c, float w) {
            out.line(a, b, c, w);
         }

         @Override
         public void quad(class_243 a, class_243 b, class_243 c, class_243 d, int col) {
            out.quad(a, b, c, d, col);
            out.quad(d, c, b, a, col);
         }
      };
      // Full opacity for the first half of life, then a linear fade; at age 0.7, life is 0.6.
      double life = Math.min(1.0, (1.0 - age) * 2.0);
      // With alpha 90 and life 0.6, a is round(137.7) = 138; steps below 4 are skipped entirely.
      int a = (int)Math.round(2.55 * this.alpha.value * life);
      if (a >= 4) {
         // Palette.custom must be set before Palette.color, because the custom color index reads
         // it.
         Palette.custom = this.own.value;
         double shift = this.colorAnim.value ? time * 0.3 * this.colorSpeed.value / 100.0 : 0.0;
         // Each step number adds 0.04 to the palette input, so consecutive steps differ slightly
         // in color even without animation.
         int baseColor = Palette.color(this.color.index, shift + number * 0.04, a);
         // The fill keeps the line color's RGB at half its alpha; a = 138 gives fill alpha 69.
         int filled = baseColor & 16777215 | a / 2 << 24;
         double phase = this.animate.value ? time * this.speed.value / 100.0 : 0.0;
         double scale = this.size.value / 100.0;
         // Base shape radius, 0.18 at 100 percent size.
         double step = 0.18 * scale;
         float thick = (float)this.width.value;
         // lookH follows the step's yaw and side lies across it, giving an along-and-across frame
         // for feet, paws and lanes.
         class_243 lookH = new class_243(Math.cos(yaw), 0.0, Math.sin(yaw));
         class_243 side = new class_243(-lookH.field_1350, 0.0, lookH.field_1352);
         // Even numbers go to one side and odd to the other, so foot and paw marks alternate like
         // left and right steps.
         double stripLeft = number % 2 == 0 ? 1.0 : -1.0;
         switch (this.style.index) {
            case 0:
               class_243 footRib = pos.method_1019(side.method_1021(0.13 * stripLeft));
               // Each foot is a long sole oval ahead of the rib point plus a small round heel
               // behind it.
               this.oval(twoSided, footRib.method_1019(lookH.method_1021(0.05 * scale)), lookH, side, 0.12 * scale, 0.07 * scale, baseColor, filled, thick);
               this.oval(twoSided, footRib.method_1020(lookH.method_1021(0.13 * scale)), lookH, side, 0.055 * scale, 0.055 * scale, baseColor, filled, thick);
               break;
            case 1:
               class_243 palm = pos.method_1019(side.method_1021(0.13 * stripLeft));
               this.oval(twoSided, palm, lookH, side, 0.07 * scale, 0.08 * scale, baseColor, filled, thick);

               // Four toe pads spread evenly across the paw; the outer ones sit slightly nearer
               // the palm.
               for (int finger = -1; finger <= 2; finger++) {
                  double across = finger - 0.5;
                  class_243 pad = palm.method_1019(lookH.method_1021((0.13 - Math.abs(across) * 0.02) * scale)).method_1019(side.method_1021(across * 0.062 * scale));
                  this.oval(twoSided, pad, lookH, side, 0.028 * scale, 0.025 * scale, baseColor, filled, thick);
               }
               break;
            case 2:
               this.polygon(twoSided, pos, yaw, step, 20, baseColor, filled, thick);
               break;
            case 3:
               // The ring grows with age; at scale 1, radius goes from 0.072 at age 0 to 0.306 at
               // age 0.5.
               double radius = step * (0.4 + age * 2.6);
               // A fill of 0 makes polygon skip its fill, so these rings are outlines only.
               this.polygon(twoSided, pos, yaw, radius, 24, baseColor, 0, thick);
               this.polygon(twoSided, pos, yaw, radius * 0.6, 20, filled, 0, thick);
               break;
            case 4:
               // The square turns with phase instead of facing the walk direction.
               this.polygon(twoSided, pos, phase * 2.0 + Math.PI / 4, step, 4, baseColor, filled, thick);
               break;
            case 5:
               this.star(twoSided, pos, phase * 2.0, step * 1.2, baseColor, thick);
               break;
            case 6:
               // parametric heart curve
               class_243 prevPoint = null;
               int i = 0;

               // Twenty-five points close the 24 segments of the heart curve; dividing by 16 keeps
               // its extent about one step radius.
               while (i <= 24) {
                  double t = Math.PI * 2 * i / 24.0;
                  double forward = 16.0 * Math.pow(Math.sin(t), 3.0);
                  double up = 13.0 * Math.cos(t) - 5.0 * Math.cos(2.0 * t) - 2.0 * Math.cos(3.0 * t) - Math.cos(4.0 * t);
                  // While animated, the heart pulses by up to 12 percent.
                  double bulge = this.animate.value ? 1.0 + 0.12 * Math.sin(phase * 6.0) : 1.0;
                  class_243 point = pos.method_1019(lookH.method_1021(up / 16.0 * step * bulge)).method_1019(side.method_1021(forward / 16.0 * step * bulge));
                  if (prevPoint != null) {
                     twoSided.line(prevPoint, point, baseColor, thick);
                     if (this.fill.value) {
                        // A quad whose first and last corners are both pos acts as a triangle from
                        // the center, filling the heart as a fan.
                        twoSided.quad(pos, prevPoint, point, pos, filled);
                     }
                  }

                  prevPoint = point;
                  i++;
               }
               break;
            case 7:
               // Two arms a quarter turn apart form an X that spins with phase.
               for (int armN = 0; armN < 2; armN++) {
                  double armYaw = yaw + phase * 2.0 + Math.PI / 4 + armN * (Math.PI / 2);
                  class_243 arm = new class_243(Math.cos(armYaw) * step, 0.0, Math.sin(armYaw) * step);
                  twoSided.line(pos.method_1020(arm), pos.method_1019(arm), baseColor, thick * 1.4F);
               }
               break;
            case 8:
               this.polygon(twoSided, pos, yaw, step * 1.2, 4, baseColor, filled, thick);
               break;
            case 9:
               this.polygon(twoSided, pos, yaw, step * 1.2, 3, baseColor, filled, thick);
               break;
            case 10:
               for (int sparkN = 0; sparkN < 5; sparkN++) {
                  // The angles of the five sparks differ by 1.256, and the number term varies the
                  // pattern from step to step.
                  double drift = number * 1.7 + sparkN * 1.256;
                  double rise = this.animate.value ? age * 0.9 + 0.05 * Math.sin(phase * 8.0 + sparkN) : 0.1;
                  class_243 spark = pos.method_1031(
                     Math.cos(drift) * step * (0.5 + age), rise * scale + sparkN * 0.03, Math.sin(drift) * step * (0.5 + age)
                  );
                  // Each spark is a short upright line with a small crossbar at its middle.
                  twoSided.line(spark, spark.method_1031(0.0, 0.07 * scale, 0.0), baseColor, thick);
                  twoSided.line(spark.method_1031(-0.025 * scale, 0.035 * scale, 0.0), spark.method_1031(0.025 * scale, 0.035 * scale, 0.0), baseColor, thick);
               }
               break;
            case 11:
               // Styles 11 to 13 span the gap between two steps, so a step with no linked before
               // point draws nothing.
               if (before == null) {
                  return;
               }

               // The wall height shrinks to 40 percent of 0.9 times scale as age reaches 1.
               class_243 lift = new class_243(0.0, 0.9 * scale * (1.0 - age * 0.6), 0.0);
               if (this.fill.value) {
                  // The fill uses a third of the line alpha, fainter than the half used by the
                  // other styles.
                  twoSided.quad(before, pos, pos.method_1019(lift), before.method_1019(lift), baseColor & 16777215 | a / 3 << 24);
               }

               twoSided.line(before, pos, baseColor, thick);
               twoSided.line(before.method_1019(lift), pos.method_1019(lift), baseColor, thick);
               break;
            case 12:
               if (before == null) {
                  return;
               }

               // Two lines offset by 0.2 times scale to each side of the path.
               for (int lane = -1; lane <= 1; lane += 2) {
                  class_243 offset = side.method_1021(lane * 0.2 * scale);
                  twoSided.line(before.method_1019(offset), pos.method_1019(offset), baseColor, thick * 1.5F);
               }
               break;
            case 13:
               if (before == null) {
                  return;
               }

               class_243 coilPrev = null;
               int s = 0;

               // Nine points in eighths from before to pos; at frac 1 the turn equals the next
               // number's start, so coils join when step numbers are consecutive.
               while (s <= 8) {
                  double frac = s / 8.0;
                  double turn = (number + frac) * 2.4 - phase * 6.0;
                  class_243 coil = before.method_35590(pos, frac)
                     .method_1019(side.method_1021(Math.cos(turn) * step))
                     .method_1031(0.0, 0.3 * scale + Math.sin(turn) * step, 0.0);
                  if (coilPrev != null) {
                     twoSided.line(coilPrev, coil, baseColor, thick);
                  }

                  coilPrev = coil;
                  s++;
               }
               break;
            default:
               // Bubbles rise with age when animated, and number modulo 3 staggers their heights.
               double floatUp = 0.1 + (this.animate.value ? age * 0.8 : 0.2) + number % 3 * 0.08;
               class_243 center = pos.method_1019(side.method_1021(Math.sin(number * 2.3) * 0.2)).method_1031(0.0, floatUp * scale, 0.0);
               double bubble = step * 0.6 * (1.0 + 0.3 * Math.sin(number));
               // Two circles in crossing upright planes give a rough sphere; the second uses the
               // fill color but, like the first, is drawn only as lines.
               this.bubble(twoSided, center, new class_243(1.0, 0.0, 0.0), new class_243(0.0, 1.0, 0.0), bubble, baseColor, thick);
               this.bubble(twoSided, center, new class_243(0.0, 0.0, 1.0), new class_243(0.0, 1.0, 0.0), bubble, filled, thick);
         }
      }
   }

   /**
    * Outline only, in 14 segments; it never reads the fill setting.
    */
   private void bubble(Shapes.Draw out, class_243 at, class_243 axisA, class_243 axisB, double radius, int color, float width) {
      int sides = 14;

      for (int index = 0; index < sides; index++) {
         double first = Math.PI * 2 * index / sides;
         double second = Math.PI * 2 * (index + 1) / sides;
         class_243 from = at.method_1019(axisA.method_1021(Math.cos(first) * radius)).method_1019(axisB.method_1021(Math.sin(first) * radius));
         class_243 to = at.method_1019(axisA.method_1021(Math.cos(second) * radius)).method_1019(axisB.method_1021(Math.sin(second) * radius));
         out.line(from, to, color, width);
      }
   }

   /**
    * Fourteen segments from angle 0 back round to 2π, with half-axes a along axisA and b along
    * axisB; prev starts at the angle-0 point so the outline closes.
    */
   private void oval(Shapes.Draw out, class_243 at, class_243 axisA, class_243 axisB, double a, double b, int line, int fill, float width) {
      int sides = 14;
      class_243 prev = at.method_1019(axisA.method_1021(a));

      for (int i = 1; i <= sides; i++) {
         double angle = Math.PI * 2 * i / sides;
         class_243 point = at.method_1019(axisA.method_1021(Math.cos(angle) * a)).method_1019(axisB.method_1021(Math.sin(angle) * b));
         if (this.fill.value) {
            out.quad(at, prev, point, at, fill);
         }

         out.line(prev, point, line, width);
         prev = point;
      }
   }

   /**
    * Regular polygon in the horizontal plane, its first corner at yaw; a fill color of 0 turns the
    * fill off even when fill is enabled.
    */
   private void polygon(Shapes.Draw out, class_243 at, double yaw, double radius, int sides, int color, int fill, float width) {
      for (int seg = 0; seg < sides; seg++) {
         double a0 = yaw + Math.PI * 2 * seg / sides;
         double a1 = yaw + Math.PI * 2 * (seg + 1) / sides;
         class_243 p0 = at.method_1031(Math.cos(a0) * radius, 0.0, Math.sin(a0) * radius);
         class_243 p1 = at.method_1031(Math.cos(a1) * radius, 0.0, Math.sin(a1) * radius);
         if (this.fill.value && fill != 0) {
            out.quad(at, p0, p1, at, fill);
         }

         out.line(p0, p1, color, width);
      }
   }

   /**
    * Ten edges alternate between full radius and 0.45 of it to make a five-pointed star.
    */
   private void star(Shapes.Draw out, class_243 at, double yaw, double radius, int color, float width) {
      for (int point = 0; point < 10; point++) {
         double a0 = yaw + Math.PI * point / 5.0;
         double a1 = yaw + Math.PI * (point + 1) / 5.0;
         double r0 = point % 2 == 0 ? radius : radius * 0.45;
         double r1 = point % 2 == 0 ? radius * 0.45 : radius;
         class_243 p0 = at.method_1031(Math.cos(a0) * r0, 0.0, Math.sin(a0) * r0);
         class_243 p1 = at.method_1031(Math.cos(a1) * r1, 0.0, Math.sin(a1) * r1);
         if (this.fill.value) {
            // The fill halves the line color's alpha, taken from its top byte.
            out.quad(at, p0, p1, at, color & 16777215 | (color >>> 24) / 2 << 24);
         }

         out.line(p0, p1, color, width);
      }
   }

   /**
    * One recorded mark: where it sits, its facing, its global number, its System.nanoTime creation
    * time and whether it is the local player's.
    */
   private record Step(class_243 pos, double yaw, int number, long at, boolean mine) {
   }
}
