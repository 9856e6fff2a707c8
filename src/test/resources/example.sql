DROP TABLE IF EXISTS fruit;
CREATE TABLE fruit (name VARCHAR(20), price DOUBLE);
INSERT INTO fruit VALUES ('apple', 1.5), ('banana', 0.5), ('cherry', 3.0), ('date', 2.25);
DROP PROCEDURE IF EXISTS fill_totals;
CREATE PROCEDURE fill_totals(IN quantity INT, IN min_price DOUBLE)
	INSERT INTO totals SELECT name, price * quantity FROM fruit WHERE price >= min_price;
