package app.provider;

import handle.Handle;

/**
 * 提供者
 */
public interface Provider {

    /**
     * 此 Provider 的标签
     * @return 标签
     */
    String getLabel();

    /**
     * 获取句柄
     * @return 句柄
     */
    Handle getHandle();

    /**
     * 初始化
     */
    void initialize();
}
