// Stand-in for the PLM server's API (see README): the error its calls throw.
package matrix.util;

public class MatrixException extends Exception {

    public MatrixException(String message) {
        super(message);
    }
}
