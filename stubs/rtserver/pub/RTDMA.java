// Stand-in for rtserver.pub.RTDMA of the RivalTracker reference-data server's client library (not available):
// a designated market area.
package rtserver.pub;

public class RTDMA extends RTObject {
	public RTDMA(int id, String name, String unitGroupId) {
		super(id, name, unitGroupId);
	}
}
