/*
 * Computes packed colors for ten procedural glint themes, listed in order in NAMES. color picks a
 * theme by index and samples value noise from hash, noise and fbm at surface coordinates x and y,
 * with time usually folded into the third axis. It shapes that noise with smoothstep, pow and sine
 * or cosine, then packs it through rgb. Indices 0 to 8 have their own cases and any other index
 * uses the starfield default; themes 1 and 7 share one flame field.
 */
package com.velratro.module;

/** Процедурные темы отблеска брони. */
final class GlintThemes {
	static final String[] NAMES = {"Лава", "Пламя Края", "Молнии",
		"Иней", "Пустота", "Природа", "Золото", "Душа",
		"Призма", "Звёзды"};

	/**
	 * Returns a pseudo-random value in [0, 1) from the fractional part of a scaled sine, and the
	 * same inputs always give the same value.
	 */
	private static double hash(double x, double y, double z) {
		double v = Math.sin(x * 127.1 + y * 311.7 + z * 74.7) * 43758.5453;
		return v - Math.floor(v);
	}

	/**
	 * Interpolates hash values from the eight corners of the unit cell trilinearly. The weights
	 * are eased by f²(3−2f), so xf of 0.5 gives 0.5 while values near a cell edge flatten out.
	 */
	private static double noise(double x, double y, double z) {
		double xi = Math.floor(x), yi = Math.floor(y), zi = Math.floor(z);
		double xf = x - xi, yf = y - yi, zf = z - zi;
		double u = xf * xf * (3 - 2 * xf), v = yf * yf * (3 - 2 * yf),
			w = zf * zf * (3 - 2 * zf);
		double n000 = hash(xi, yi, zi);
		double n100 = hash(xi + 1, yi, zi), n010 = hash(xi, yi + 1, zi),
			n110 = hash(xi + 1, yi + 1, zi);
		double n001 = hash(xi, yi, zi + 1), n101 = hash(xi + 1, yi, zi + 1),
			n011 = hash(xi, yi + 1, zi + 1), n111 = hash(xi + 1, yi + 1, zi + 1);
		return lerp(lerp(lerp(n000, n100, u), lerp(n010, n110, u), v),
			lerp(lerp(n001, n101, u), lerp(n011, n111, u), v), w);
	}

	private static double lerp(double a, double b, double t) {
		return a + (b - a) * t;
	}

	/**
	 * Sums four octaves, halving the amplitude and doubling the frequency each time, so the result
	 * stays at most 0.9375. Each octave blends samples shifted by one period, weighted by x and y,
	 * so the pattern tiles over x and y in [0, 1]. At x = 1, sample b reads the same point as
	 * sample a at x = 0.
	 */
	private static double fbm(double x, double y, double z, int cells) {
		double sum = 0, amp = .5, freq = 1;
		for (int i = 0; i < 4; i++) {
			double sx = x * cells * freq, sy = y * cells * freq;
			double a = noise(sx, sy, z), b = noise(sx - cells * freq, sy, z);
			double c = noise(sx, sy - cells * freq, z), d = noise(sx - cells * freq, sy - cells * freq, z);
			sum += amp * lerp(lerp(a, b, x), lerp(c, d, x), y);
			amp *= .5;
			freq *= 2;
			z *= 2.03;
		}
		return sum;
	}

	private static double smoothstep(double a, double b, double x) {
		double t = Math.max(0, Math.min(1, (x - a) / (b - a)));
		return t * t * (3 - 2 * t);
	}

	/**
	 * Each channel is clamped to [0, 1] and scaled to 0–255, and the alpha byte is always 0xFF.
	 * For example, r = 1.2 gives 255 and −0.1 gives 0.
	 */
	private static int rgb(double r, double g, double b) {
		return 0xFF000000 | ((int)(Math.min(1, Math.max(0, r)) * 255) << 16)
			| ((int)(Math.min(1, Math.max(0, g)) * 255) << 8)
			| (int)(Math.min(1, Math.max(0, b)) * 255);
	}

	/**
	 * The alpha argument darkens all three channels; it does not change the packed alpha byte.
	 */
	static int color(int theme, double x, double y, double time, double alpha) {
		switch (theme) {
			case 0 -> {
				double n = fbm(x, y, time * .25, 3);
				// Noise above 0.58 is fully slag and renders black; below 0.5 the hot term
				// brightens red and green.
				double slag = smoothstep(.42, .58, n);
				double hot = Math.pow(Math.max(0, .5 - n) * 2, 2);
				return rgb((1 - slag) * (1 + hot * .4) * alpha,
					(1 - slag) * (.25 + hot * .55) * alpha, (1 - slag) * .03 * alpha);
			}
			case 1, 7 -> {
				// Subtracting time from y makes the flame pattern scroll along y.
				double n = fbm(x, y - time * .4, time * .3, 3);
				double flame = smoothstep(.42, .85, n);
				double core = smoothstep(.6, .9, n);
				// Theme 1 keeps blue at full flame strength with red rising from 0.45, while theme
				// 7 moves the strong base to green.
				if (theme == 1) return rgb((.45 + .55 * core) * flame * alpha,
					(.08 + .5 * core) * flame * alpha, flame * alpha);
				return rgb((.08 + .5 * core) * flame * alpha,
					(.55 + .45 * core) * flame * alpha, flame * alpha);
			}
			case 2 -> {
				double cloud = fbm(x, y, time * .9, 3);
				double vein = fbm(x + .37, y + .21, time * 1.4, 4);
				// The bolt term peaks where the noise is near 0.5, and the high powers narrow it
				// to thin lines. Cloud at 0.5 gives 2, but at 0.55 only about 0.16.
				double bolt = Math.pow(1 - Math.abs(cloud - .5) * 2, 24) * 2
					+ Math.pow(1 - Math.abs(vein - .5) * 2, 30) * 1.5;
				return rgb((.3 + bolt * .7) * bolt * alpha,
					(.55 + bolt * .45) * bolt * alpha, bolt * alpha);
			}
			case 3 -> {
				// The third noise coordinate is fixed at 1, so the fibre layout is static and time
				// only shifts the sine phase.
				double fibre = Math.pow(1 - Math.abs(Math.sin(fbm(x, y, 1, 4) * 18 + time)), 14);
				double glow = .25 + fibre * .75;
				return rgb((.25 + fibre * .75) * glow * alpha,
					(.5 + fibre * .5) * glow * alpha, glow * alpha);
			}
			case 4 -> {
				double nebula = Math.pow(fbm(x, y, time * .1, 2), 3) * 2;
				// Uses a 40×40 cell grid where roughly 1.5% of cells light up, and the set changes
				// every half unit of time.
				double star = hash(Math.floor(x * 40), Math.floor(y * 40), Math.floor(time * 2)) > .985 ? 1 : 0;
				return rgb((.05 + nebula * .85 + star) * alpha,
					(.2 * nebula + star) * alpha, (.12 + nebula * 1.2 + star) * alpha);
			}
			case 5 -> {
				double leaves = Math.pow(1 - Math.abs(Math.sin(fbm(x, y, time * .2, 3) * 14)), 10);
				return rgb((.05 + leaves * .55) * alpha,
					(.25 + leaves * .75) * alpha, (.04 + leaves * .2) * alpha);
			}
			case 6 -> {
				// Diagonal bands across x + y that move as time advances; the power of 6 sharpens
				// them.
				double ingots = Math.pow(.5 + .5 * Math.sin((x + y) * Math.PI * 4 - time * 3), 6);
				// Static noise at z = 1 that adds a fixed warm tint to red and green.
				double ore = fbm(x, y, 1, 4) * .3;
				return rgb((.6 + ingots * .4 + ore) * alpha,
					(.35 + ingots * .5 + .7 * ore) * alpha, (.05 + ingots * .3) * alpha);
			}
			case 8 -> {
				double iridescence = fbm(x, y, time * .2, 2) * 2 + time * .1;
				// Facets mask the cosine palette, whose three channels sit a third of a cycle
				// apart in phase.
				double facets = smoothstep(.35, .75, fbm(x, y, time * .5 + 7, 4));
				return rgb((.5 + .5 * Math.cos(6.283 * iridescence)) * facets * alpha,
					(.5 + .5 * Math.cos(6.283 * (iridescence + .33))) * facets * alpha,
					(.5 + .5 * Math.cos(6.283 * (iridescence + .67))) * facets * alpha);
			}
			default -> {
				// Gives each cell of a 28×28 grid a fixed random site value; raising it to the
				// 40th power leaves only cells near 1 bright enough to twinkle.
				double site = hash(Math.floor(x * 28), Math.floor(y * 28), 3);
				double point = Math.pow(site, 40) * (.5 + .5 * Math.sin(time * 4 + site * 30)) * 8;
				double dust = fbm(x, y, 1, 2);
				return rgb((.05 + dust * .3 + point) * alpha,
					(.08 + dust * .35 + point) * alpha, (.25 + dust * .6 + point) * alpha);
			}
		}
	}

	private GlintThemes() {}
}
