package games.my.mrgs.advertising;

import androidx.annotation.Nullable;

/**
 * Сервис рекламы: загрузка кампании с сервера и её показ
 */
public interface MRGSAdvert {

    /**
     * Получатель результата загрузки; вызывается в UI потоке
     */
    interface LoadDelegate {
        void onAdvertisingLoaded();

        void onAdvertisingLoadingError();
    }

    /**
     * Получатель результата показа
     */
    interface ShowDelegate {
        void onAdvertisingFinished(boolean skipped);
    }

    /**
     * @return true, если кампания загружена и её файлы на месте
     */
    boolean canShowContent();

    /**
     * Запрос кампании и загрузка её файлов
     */
    void loadContent();

    /**
     * Показ загруженной кампании в текущей активити
     */
    void showContent();

    /**
     * @param adUnit уходит на сервер как payload
     */
    void showContent(String adUnit);

    void setLoadDelegate(@Nullable LoadDelegate delegate);

    void setShowDelegate(@Nullable ShowDelegate delegate);
}
