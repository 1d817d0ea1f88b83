package handle;

/**
 * 句柄
 */
public interface Handle {
}
