package games.my.mrgs.advertising;

import androidx.annotation.NonNull;

import games.my.mrgs.advertising.internal.MRGSAdverts;

/**
 * Класс предоставляет функционал создания и получения инстанса сервиса рекламы
 */
public final class MRGSAdvertisingFactory {

    /**
     * Конструктор по умолчанию не актуален и не имеет функционального смысла
     */
    private MRGSAdvertisingFactory() {
        // для исключения создания инстанса класса
    }

    /**
     * Создание нового инстанса сервиса рекламы
     * @param logsEnabled заполнение логов
     * @return новый инстанс сервиса рекламы
     */
    @NonNull
    public static MRGSAdvert createMRGSAdvertising(boolean logsEnabled) {
        // Each call builds a new service instance through newInstance and passes the logging flag
        // on.
        return MRGSAdverts.newInstance(logsEnabled);
    }

    /**
     * Получение инстанса сервиса рекламы
     * @return инстанс сервиса рекламы
     */
    @NonNull
    public static MRGSAdvert getMRGSAdvertising() {
        // Unlike createMRGSAdvertising, this delegates to MRGSAdverts.getDefault instead of
        // creating an instance.
        return MRGSAdverts.getDefault();
    }


}
