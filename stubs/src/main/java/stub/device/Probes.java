package stub.device;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Stands in for the 6DOF probe side of a TrackerCypher device: the probe files it keeps (standard
 * probes in \data\6dof_calibration_default.dat, the user's in \data\6dof_calibration.dat) and the
 * tip calibrations it computes when \data\raw_tip_samples.dat arrives. Rows
 * "m11,m12,m13,q1,q2,q3" (probe position in m; roll, pitch, yaw in rad, R = Rz*Ry*Rx) get a pivot
 * fit (position + R * tip = fixed point): \data\tip_calibration.dat "n,error,x,y,z" and
 * \data\tip_compensation.dat "n,error,x,y,z,xrms,yrms,zrms". Rows "m11,m12,m13" get a sphere fit:
 * \data\iso_calibration.dat "n,error,radius". error 0: done, 1: too few samples, 2: no solution.
 */
final class Probes
{
    private static final String TEMPLATE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?><Probes><Probe>"
        + "<ID>Ball 6mm6PRB0001234</ID><Name>Ball 6mm</Name><AdapterName>6PRB0001234</AdapterName>"
        + "<Diameter>0.006</Diameter><X>0.0</X><Y>0.0</Y><Z>0.1</Z><CalDate>0</CalDate><CalTemp>20.0</CalTemp>"
        + "<Type>0</Type><Active>0</Active><Length>0.1</Length></Probe></Probes>\r\n";

    private Probes()
    {
    }

    static void install(Map<String, byte[]> files) throws UnsupportedEncodingException
    {
        files.put("\\data\\6dof_calibration_default.dat", TEMPLATE.getBytes("ISO-8859-1"));
        files.put("\\data\\6dof_calibration.dat", new byte[0]);
    }

    /** Computes the calibration files once the samples have been stored. */
    static void stored(Map<String, byte[]> files, String path, byte[] content) throws UnsupportedEncodingException
    {
        if (!path.equals("\\data\\raw_tip_samples.dat")) return;
        List<double[]> samples = new ArrayList<double[]>();
        for (String line : new String(content, "ISO-8859-1").split("\r?\n")) {
            if (line.trim().length() == 0) continue;
            String[] f = line.split(",");
            double[] v = new double[f.length];
            for (int i = 0; i < f.length; i++) v[i] = Double.parseDouble(f[i].trim());
            samples.add(v);
        }
        String n = samples.size() + ",";
        if (!samples.isEmpty() && samples.get(0).length == 3) {
            double[] r = sphere(samples);
            files.put("\\data\\iso_calibration.dat", (n + (int) r[0] + "," + r[1] + "\r\n").getBytes("ISO-8859-1"));
            return;
        }
        double[] r = pivot(samples);
        String tip = n + (int) r[0] + "," + r[1] + "," + r[2] + "," + r[3];
        files.put("\\data\\tip_calibration.dat", (tip + "\r\n").getBytes("ISO-8859-1"));
        files.put("\\data\\tip_compensation.dat", (tip + "," + r[4] + "," + r[5] + "," + r[6] + "\r\n").getBytes("ISO-8859-1"));
    }

    /** error, then the tip vector x, y, z and the rms of the fit per axis. */
    private static double[] pivot(List<double[]> samples)
    {
        int n = samples.size();
        double[][] a = new double[3 * n][];
        double[] b = new double[3 * n];
        for (int i = 0; i < n; i++) {
            double[] s = samples.get(i);
            double[][] r = rotation(s[3], s[4], s[5]);
            for (int k = 0; k < 3; k++) {
                a[3 * i + k] = new double[] {r[k][0], r[k][1], r[k][2], k == 0 ? -1 : 0, k == 1 ? -1 : 0, k == 2 ? -1 : 0};
                b[3 * i + k] = -s[k];
            }
        }
        double[] u = n < 3 ? null : solve(a, b);
        if (u == null) return new double[] {n < 3 ? 1 : 2, 0, 0, 0, 0, 0, 0};
        double[] rms = new double[3];
        for (int i = 0; i < 3 * n; i++) {
            double e = b[i];
            for (int j = 0; j < 6; j++) e -= a[i][j] * u[j];
            rms[i % 3] += e * e / n;
        }
        return new double[] {0, u[0], u[1], u[2], Math.sqrt(rms[0]), Math.sqrt(rms[1]), Math.sqrt(rms[2])};
    }

    /** error, then the radius of the sphere the positions lie on. */
    private static double[] sphere(List<double[]> samples)
    {
        int n = samples.size();
        double[][] a = new double[n][];
        double[] b = new double[n];
        for (int i = 0; i < n; i++) {
            double[] p = samples.get(i);
            a[i] = new double[] {2 * p[0], 2 * p[1], 2 * p[2], 1};
            b[i] = p[0] * p[0] + p[1] * p[1] + p[2] * p[2];
        }
        double[] u = n < 4 ? null : solve(a, b);
        if (u == null) return new double[] {n < 4 ? 1 : 2, 0};
        return new double[] {0, Math.sqrt(u[3] + u[0] * u[0] + u[1] * u[1] + u[2] * u[2])};
    }

    /** Rz(yaw) * Ry(pitch) * Rx(roll). */
    private static double[][] rotation(double roll, double pitch, double yaw)
    {
        double ca = Math.cos(roll), sa = Math.sin(roll), cb = Math.cos(pitch), sb = Math.sin(pitch);
        double cc = Math.cos(yaw), sc = Math.sin(yaw);
        return new double[][] {{cc * cb, cc * sb * sa - sc * ca, cc * sb * ca + sc * sa},
            {sc * cb, sc * sb * sa + cc * ca, sc * sb * ca - cc * sa}, {-sb, cb * sa, cb * ca}};
    }

    /** Least squares solution of a * u = b (normal equations, Gauss with pivoting); null if singular. */
    private static double[] solve(double[][] a, double[] b)
    {
        int m = a[0].length;
        double[][] n = new double[m][m + 1];
        for (int i = 0; i < a.length; i++) {
            for (int j = 0; j < m; j++) {
                for (int k = 0; k < m; k++) n[j][k] += a[i][j] * a[i][k];
                n[j][m] += a[i][j] * b[i];
            }
        }
        for (int c = 0; c < m; c++) {
            int p = c;
            for (int j = c + 1; j < m; j++) if (Math.abs(n[j][c]) > Math.abs(n[p][c])) p = j;
            double[] t = n[p];
            n[p] = n[c];
            n[c] = t;
            if (Math.abs(t[c]) < 1e-12) return null;
            for (int j = 0; j < m; j++) {
                if (j == c) continue;
                double f = n[j][c] / t[c];
                for (int k = c; k <= m; k++) n[j][k] -= f * t[k];
            }
        }
        double[] u = new double[m];
        for (int j = 0; j < m; j++) u[j] = n[j][m] / n[j][j];
        return u;
    }
}
