// Stand-in for rtserver.pub.RTLoaderConnector of the RivalTracker reference-data server's client library (not
// available): instead of asking the server, getInstance reads the data file named by the system property
// rtserver.data, by default rtdata.txt beside this class on the classpath (its format is described there).
// Both sources read the same file.
package rtserver.pub;

import common.ISO3166;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;

import org.joda.time.Interval;
import org.joda.time.LocalDate;

import tiny.Empty;
import tiny.Fixture;
import tiny.Pair;

public abstract class RTLoaderConnector {
	public enum RTSource {
		INTERNATIONAL, DOMESTIC
	}

	public static final String DATA_PROPERTY = "rtserver.data";

	private static final Map<RTSource, RTLoaderConnector> instances = new EnumMap<RTSource, RTLoaderConnector>(RTSource.class);

	/** Makes the next getInstance read the data file again. */
	public static final Fixture TEST_FIXTURE = new Fixture() {
		@Override
		public void up() {
			synchronized (instances) {
				instances.clear();
			}
		}

		@Override
		public void down() {
		}
	};

	public static RTLoaderConnector getInstance(RTSource source) {
		synchronized (instances) {
			RTLoaderConnector c = instances.get(source);
			if (c == null) instances.put(source, c = new FileData());
			return c;
		}
	}

	public static RTLoaderConnector getDomesticInstance() {
		return getInstance(RTSource.DOMESTIC);
	}

	public abstract Map<Integer, RTBrand> getRTBrands();

	public abstract Map<Integer, RTCountry> getRTCountries();

	public abstract Map<Integer, RTState> getRTStates();

	public abstract Map<Integer, RTProperty> getAllRTProperties();

	/** How often each brand occurs in a country whose properties are not all known. */
	public abstract Map<Pair<RTObject, RTBrand>, Integer> getRTBrandFrequencies();

	/** @return the number of properties the loader holds, null when it does not answer */
	public abstract Integer pingPL();

	/** The active properties. */
	public Map<Integer, RTProperty> getRTProperties() {
		Map<Integer, RTProperty> active = Empty.hashMap();
		for (RTProperty p : getAllRTProperties().values()) {
			if (p.active != 0) active.put(p.getId(), p);
		}
		return active;
	}

	private static final class FileData extends RTLoaderConnector {
		private final Map<Integer, RTBrand> brands = Empty.hashMap();
		private final Map<Integer, RTCountry> countries = Empty.hashMap();
		private final Map<Integer, RTState> states = Empty.hashMap();
		private final Map<Integer, RTDMA> dmas = Empty.hashMap();
		private final Map<Integer, RTProperty> properties = Empty.hashMap();
		private final Map<Pair<RTObject, RTBrand>, Integer> frequencies = Empty.hashMap();

		FileData() {
			String path = System.getProperty(DATA_PROPERTY);
			if (path == null && RTLoaderConnector.class.getResource("rtdata.txt") == null)
				throw new IllegalStateException("rtserver/pub/rtdata.txt is not on the classpath and " + DATA_PROPERTY + " is not set");
			int n = 0;
			try (InputStream in = path != null ? new FileInputStream(path) : RTLoaderConnector.class.getResourceAsStream("rtdata.txt");
					BufferedReader r = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
				for (String line; (line = r.readLine()) != null; ) {
					n++;
					if (!line.isBlank() && !line.startsWith("#")) add(line.split("\\|", -1));
				}
			} catch (IOException e) {
				throw new UncheckedIOException("Cannot read RivalTracker data " + path, e);
			} catch (RuntimeException e) {
				throw new IllegalArgumentException("RivalTracker data " + (path != null ? path : "rtdata.txt") + ", line " + n, e);
			}
		}

		private void add(String[] f) {
			switch (f[0]) {
				case "country":
					countries.put(i(f[1]), new RTCountry(i(f[1]), f[2], s(f[3]), ISO3166.valueOf(f[4]), Boolean.parseBoolean(f[5])));
					break;
				case "state":
					states.put(i(f[1]), new RTState(i(f[1]), i(f[2]), f[3], s(f[4]), ISO3166.valueOf(f[5])));
					break;
				case "brand":
					brands.put(i(f[1]), new RTBrand(i(f[1]), f[2], s(f[3])));
					break;
				case "dma":
					dmas.put(i(f[1]), new RTDMA(i(f[1]), f[2], s(f[3])));
					break;
				case "property":
					List<RTDMA> pd = Empty.list();
					for (String d : f[15].split(",")) {
						if (!d.isEmpty()) pd.add(dmas.get(i(d)));
					}
					RTProperty p = new RTProperty(i(f[1]), s(f[2]), i(f[3]), f[4], s(f[5]), s(f[6]), s(f[7]), s(f[8]), s(f[9]), f[10].isEmpty() ? null : i(f[10]),
							i(f[11]), s(f[12]), i(f[13]), i(f[14]), pd);
					if (!f[16].isEmpty() || !f[17].isEmpty())
						p.interval = new Interval(f[16].isEmpty() ? RTProperty.ALWAYS.getStart() : LocalDate.parse(f[16]).toDateTimeAtStartOfDay(),
								f[17].isEmpty() ? RTProperty.ALWAYS.getEnd() : LocalDate.parse(f[17]).toDateTimeAtStartOfDay());
					properties.put(p.getId(), p);
					break;
				case "frequency":
					frequencies.put(Pair.<RTObject, RTBrand>cons(countries.get(i(f[1])), brands.get(i(f[2]))), i(f[3]));
					break;
				default:
					throw new IllegalArgumentException("Unknown kind " + f[0]);
			}
		}

		private static int i(String s) {
			return Integer.parseInt(s.trim());
		}

		/** empty = null */
		private static String s(String s) {
			return s.isEmpty() ? null : s;
		}

		@Override
		public Map<Integer, RTBrand> getRTBrands() {
			return brands;
		}

		@Override
		public Map<Integer, RTCountry> getRTCountries() {
			return countries;
		}

		@Override
		public Map<Integer, RTState> getRTStates() {
			return states;
		}

		@Override
		public Map<Integer, RTProperty> getAllRTProperties() {
			return properties;
		}

		@Override
		public Map<Pair<RTObject, RTBrand>, Integer> getRTBrandFrequencies() {
			return frequencies;
		}

		@Override
		public Integer pingPL() {
			return properties.size();
		}
	}
}
