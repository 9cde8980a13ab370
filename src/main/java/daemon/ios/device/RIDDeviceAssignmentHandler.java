package daemon.ios.device;

/**
 * Keeps the assignments that decide which devices are offered to local clients.
 */
public interface RIDDeviceAssignmentHandler {

	/**
	 * @return the id to pass to {@link #unAssign}
	 */
	int assign(RIDAbstractAssignment assignment);

	void unAssign(int assignmentId);
}
